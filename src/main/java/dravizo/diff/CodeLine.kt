/*
 * Wraps one line's text with a nullable index and an offset; empty uses all zeros.
 */
package dravizo.diff

class CodeLine(
    override val text: String,
    val index: Int?,
    val offset: Int
) : TextLine {
    companion object {
        val empty = CodeLine("", 0, 0)
    }
}
