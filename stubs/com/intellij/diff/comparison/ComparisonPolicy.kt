// Stand-in: a small working replacement for IntelliJ's diff comparison class ComparisonPolicy.
// It is not the real one; the diffing itself is handed to java-diff-utils.
package com.intellij.diff.comparison

/**
 * Says how text is compared by [ByLineRt] and [ByWordRt].
 */
enum class ComparisonPolicy {
    /** Compares text exactly, whitespace included. */
    DEFAULT,

    /** Compares text with its whitespace left out. */
    IGNORE_WHITESPACES
}
