package dravizo.diff

class CodeLine(
    override val text: String,
    val index: Int?,
    val offset: Int
) : TextLine {
    /**
     * Empty is one shared instance with index 0 and offset 0.
     */
    companion object {
        private val Empty = CodeLine("", 0, 0)

        val empty: CodeLine
            get() = Empty
    }
}
