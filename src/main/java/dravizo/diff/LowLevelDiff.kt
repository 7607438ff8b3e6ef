/*
 * Runs a java-diff-utils diff over two lists and reduces each delta to a start-and-size range on
 * each side.
 */
package dravizo.diff

import com.github.difflib.DiffUtils

object LowLevelDiff {
    interface Comparator<T> {
        fun compare(a: T, b: T): Boolean
        fun hash(a: T): Int
    }

    class Change(val a: FileDiffBuilder.LinesRange, val b: FileDiffBuilder.LinesRange)

    fun <T> build(a: List<T>, b: List<T>): List<Change> {
        return build(a, b, object : Comparator<T> {
            override fun compare(a: T, b: T): Boolean = a == b
            // The default comparison uses ==, and a null element hashes to 0.
            override fun hash(a: T): Int = a?.hashCode() ?: 0
        })
    }

    fun <T> build(a: List<T>, b: List<T>, comparator: Comparator<T>): List<Change> {
        val patch = DiffUtils.diff(a, b) { t, u ->
            comparator.compare(t, u)
        }
        // An insertion yields an empty source range, e.g. [x,y] to [x,z,y] gives source (1,0) and
        // target (1,1).
        return patch.deltas.map {
            Change(
                FileDiffBuilder.LinesRange(
                    it.source.position,
                    it.source.size()
                ),
                FileDiffBuilder.LinesRange(
                    it.target.position,
                    it.target.size()
                )
            )
        }
    }
}
