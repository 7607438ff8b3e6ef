// Stand-in: a small working replacement for IntelliJ's diff comparison class ByLineRt.
// It is not the real one; the diffing itself is handed to java-diff-utils.
package com.intellij.diff.comparison

import com.github.difflib.DiffUtils

/**
 * Compares two texts line by line.
 */
object ByLineRt {
    /**
     * Diffs [lines1] against [lines2] and returns the changed line ranges.
     *
     * With [ComparisonPolicy.IGNORE_WHITESPACES] two lines are equal when they match with
     * their whitespace left out. [checker] is accepted and not used.
     */
    fun compare(
        lines1: List<String>,
        lines2: List<String>,
        policy: ComparisonPolicy,
        checker: CancellationChecker
    ): LineDiff {
        val keys1 = lines1.map { line -> lineKey(line, policy) }
        val keys2 = lines2.map { line -> lineKey(line, policy) }
        val changes = DiffUtils.diff(keys1, keys2).deltas.map { delta ->
            LineRange(
                delta.source.position,
                delta.source.position + delta.source.size(),
                delta.target.position,
                delta.target.position + delta.target.size()
            )
        }
        return LineDiff(changes)
    }

    /** Returns the form of [line] that is compared under [policy]. */
    private fun lineKey(line: String, policy: ComparisonPolicy): String =
        if (policy == ComparisonPolicy.IGNORE_WHITESPACES) line.filterNot { it.isWhitespace() } else line
}

/**
 * The result of [ByLineRt.compare]: the changed line ranges, in order.
 */
class LineDiff(private val changes: List<LineRange>) {
    /** Returns the changed line ranges, in order. */
    fun iterateChanges(): Iterable<LineRange> = changes
}

/**
 * A changed block: lines [start1] until [end1] of the first text against lines [start2]
 * until [end2] of the second (ends exclusive; an empty side means an insertion or deletion).
 */
data class LineRange(val start1: Int, val end1: Int, val start2: Int, val end2: Int)
