package dravizo.lines

/**
 * A height in whole lines.
 */
@JvmInline
value class LineBasedHeight(val value: Long) : Comparable<LineBasedHeight> {
    operator fun plus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(value + other.value)

    operator fun minus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(value - other.value)

    override fun compareTo(other: LineBasedHeight): Int = value.compareTo(other.value)

    companion object {
        val ZERO = LineBasedHeight(0L)
        val ONE_LINE = LineBasedHeight(1L)
    }
}

/**
 * The chars, height, number and widest width of one or more laid-out lines.
 */
data class LineMetrics(val length: Long, val height: LineBasedHeight, val count: Long, val width: Float)

/**
 * The chars, height and number of the lines before a position in the cache.
 */
data class ZipperLineMetrics(val length: Long, val height: LineBasedHeight, val count: Long)
