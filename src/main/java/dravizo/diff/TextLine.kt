package dravizo.diff

/**
 * A line of text.
 */
interface TextLine {
    val text: String
}

/**
 * Anything that shows as a list of text lines.
 */
interface TextLinesProvider {
    val lines: List<TextLine>
}

/**
 * Anything that shows as a list of code lines.
 */
interface CodeLinesProvider {
    val lines: List<CodeLine>
}
