/*
 * Describes one aligned block as a start line and line count on each side, with its type, optional
 * word diff, added and deleted text ranges and moved flags.
 */
package dravizo.diff

import dravizo.text.TextRange

class SideBySideDiffFragment(
    val leftStartLine: Int,
    val leftLineCount: Int,
    val rightStartLine: Int,
    val rightLineCount: Int,
    val type: SideBySideDiffFragmentType,
    val wordDiff: List<FileDiffBuilder.InlineDiffFragment>? = null,
    val addedRanges: List<TextRange>? = null,
    val deletedRanges: List<TextRange>? = null,
    val isMovedRightAst: List<Boolean>? = null,
    val isMovedLeftAst: List<Boolean>? = null
)
