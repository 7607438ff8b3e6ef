/*
 * Groups syntax markup and code widgets for one file; empty holds neither.
 */
package dravizo.diff

data class FileMarkup(
    val syntax: List<SyntaxMarkup>,
    val widgets: List<CodeDocWidget>
) {
    companion object {
        val empty = FileMarkup(
            emptyList(),
            emptyList()
        )
    }
}
