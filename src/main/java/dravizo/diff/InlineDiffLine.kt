/*
 * One inline diff line with its change type, old and new line numbers, file offsets, syntax markup
 * and optional intra-line ranges.
 */
package dravizo.diff

import dravizo.text.TextRange

data class InlineDiffLine(
    override val text: String,
    val type: DiffType?,
    val oldLineNum: Int?,
    val newLineNum: Int?,
    val oldFileOffset: Int,
    val newFileOffset: Int,
    val syntax: List<SyntaxMarkup>?,
    val deletes: List<TextRange>? = null,
    val inserts: List<TextRange>? = null,
    val modifications: List<TextRange>? = null
) : TextLine
