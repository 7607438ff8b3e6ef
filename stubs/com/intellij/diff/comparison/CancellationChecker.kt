// Stand-in: a small working replacement for IntelliJ's diff comparison class CancellationChecker.
// It is not the real one; the diffing itself is handed to java-diff-utils.
package com.intellij.diff.comparison

/**
 * Passed to the comparisons in place of a way to cancel them; this stand-in never cancels.
 */
interface CancellationChecker {
    companion object {
        /** A checker that never cancels. */
        val EMPTY: CancellationChecker = object : CancellationChecker {}
    }
}
