/*
 * Holds a file's code lines with an optional line ending; emptyText has neither.
 */
package dravizo.diff

class FileContent(
    val lineEnding: LineEnding?,
    override val lines: List<CodeLine>
) : CodeLinesProvider {
    companion object {
        val emptyText = FileContent(
            null,
            emptyList()
        )
    }
}
