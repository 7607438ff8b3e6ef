package dravizo.intervals

/**
 * A span [start, end) of text carrying [data], known by [id].
 */
data class Interval<K, T>(val id: K, val start: Long, val end: Long, val data: T)

/**
 * Finds intervals by text position; the library's caller hands its own in.
 */
interface IntervalsQuery<K, T> {
    /**
     * The intervals touching [from, to], both ends included.
     */
    fun query(from: Long, to: Long): Sequence<Interval<K, T>>
}

object Intervals {
    /**
     * Intervals that are dropped once an edit collapses them.
     */
    fun droppingCollapsed(): DroppingCollapsed = DroppingCollapsed

    object DroppingCollapsed {
        /**
         * A query that holds no intervals.
         */
        fun <T> empty(): IntervalsQuery<Nothing, T> = object : IntervalsQuery<Nothing, T> {
            override fun query(from: Long, to: Long): Sequence<Interval<Nothing, T>> = emptySequence()
        }
    }
}
