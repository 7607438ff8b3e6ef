// Stand-in: a small working replacement for IntelliJ's diff comparison class ByWordRt.
// It is not the real one; the diffing itself is handed to java-diff-utils.
package com.intellij.diff.comparison

import com.github.difflib.DiffUtils
import dravizo.text.TextImpl
import dravizo.text.TextImpl.CodepointClass

/**
 * Compares two texts word by word.
 */
object ByWordRt {
    /**
     * Diffs [text1] against [text2] and returns the changed character ranges.
     *
     * Words are runs of letters, digits and '_', runs of whitespace, and single other chars.
     * With [ComparisonPolicy.IGNORE_WHITESPACES] whitespace runs are left out, so they are
     * not compared and produce no fragments. [checker] is accepted and not used.
     */
    fun compare(
        text1: CharSequence,
        text2: CharSequence,
        policy: ComparisonPolicy,
        checker: CancellationChecker
    ): List<WordFragment> {
        val words1 = words(text1, policy)
        val words2 = words(text2, policy)
        return DiffUtils.diff(words1, words2) { a, b -> a.text == b.text }.deltas.map { delta ->
            val (start1, end1) = offsets(words1, delta.source.position, delta.source.size(), text1.length)
            val (start2, end2) = offsets(words2, delta.target.position, delta.target.size(), text2.length)
            WordFragment(start1, end1, start2, end2)
        }
    }

    /**
     * Returns the character range covered by [size] words of [words] from [position].
     * An empty range sits at the start of the next word, else the end of the previous one,
     * else [textLength].
     */
    private fun offsets(words: List<Word>, position: Int, size: Int, textLength: Int): Pair<Long, Long> {
        if (size > 0) {
            return words[position].start.toLong() to words[position + size - 1].end.toLong()
        }
        val at = when {
            position < words.size -> words[position].start
            position > 0 -> words[position - 1].end
            else -> textLength
        }
        return at.toLong() to at.toLong()
    }

    /** Splits [text] into words, leaving whitespace runs out under IGNORE_WHITESPACES. */
    private fun words(text: CharSequence, policy: ComparisonPolicy): List<Word> {
        val words = ArrayList<Word>()
        var start = 0
        while (start < text.length) {
            val kind = TextImpl.codepointClass(text[start])
            var end = start + 1
            if (kind != CodepointClass.SEPARATOR) {
                while (end < text.length && TextImpl.codepointClass(text[end]) == kind) end++
            }
            if (!(kind == CodepointClass.SPACE && policy == ComparisonPolicy.IGNORE_WHITESPACES)) {
                words.add(Word(text.subSequence(start, end).toString(), start, end))
            }
            start = end
        }
        return words
    }

    /** A word of a text: its characters and its offsets [start] until [end] (exclusive). */
    private class Word(val text: String, val start: Int, val end: Int)
}

/**
 * A changed piece: characters [startOffset1] until [endOffset1] of the first text against
 * characters [startOffset2] until [endOffset2] of the second (ends exclusive).
 */
data class WordFragment(
    val startOffset1: Long,
    val endOffset1: Long,
    val startOffset2: Long,
    val endOffset2: Long
)
