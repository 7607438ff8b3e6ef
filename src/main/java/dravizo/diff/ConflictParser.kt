/*
 * Scans a file's lines once for git-style conflict markers and returns one MergeConflict per
 * complete block. The first range runs from the opening marker line's start to just before the
 * first separator, and the second from just after the equals line to the closing marker line's
 * end.
 */
package dravizo.diff

import dravizo.text.TextRange

private const val CONFLICT_START = "<<<<<<<"
private const val BASE_SPLITTER = "|||||||"
private const val CONFLICT_SPLITTER = "======="
private const val CONFLICT_END = ">>>>>>>"

fun parseConflicts(text: FileText): List<MergeConflict> {
    val conflicts = mutableListOf<MergeConflict>()
    var start = -1
    var splitterStart = -1
    var splitterEnd = -1
    for (line in text.lines) {
        val lineText = line.lineText
        when {
            lineText.startsWith(CONFLICT_START) -> {
                start = line.start
            }
            lineText.startsWith(BASE_SPLITTER) && splitterStart < 0 -> {
                splitterStart = line.start - 1
            }
            lineText == CONFLICT_SPLITTER -> {
                // Set here only when no base marker came first, so the first range never covers
                // the base section.
                if (splitterStart < 0) splitterStart = line.start - 1
                splitterEnd = line.end + 1
            }
            lineText.startsWith(CONFLICT_END) -> {
                if (start >= 0 && splitterStart > 0 && splitterEnd > 0) {
                    conflicts.add(MergeConflict(
                        TextRange(start.toLong(), splitterStart.toLong()),
                        TextRange(splitterEnd.toLong(), line.end.toLong())
                    ))
                }
                // Reset after each closing marker, so an incomplete block is dropped.
                start = -1
                splitterStart = -1
                splitterEnd = -1
            }
        }
    }
    return conflicts
}
