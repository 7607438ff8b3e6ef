/*
 * Pairs a text with a run of lines, from startLine over linesCount lines.
 */
package dravizo.diff

data class CodeDocWidget(
    val startLine: Int,
    val linesCount: Int,
    val mdText: String
)
