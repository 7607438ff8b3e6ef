/*
 * Gives a line ending's character count, zero when null, and turns a FileText into per-line
 * FileContent.
 */
@file:JvmName("FileTextKt")

package dravizo.diff

val LineEnding?.length: Int
  get() = when (this) {
    LineEnding.CRLF -> 2
    LineEnding.LF, LineEnding.CR -> 1
    else -> 0
  }

fun FileText.toFileContent(): FileContent {
  return FileContent(
    lineEnding,
    lines.map { CodeLine(it.lineText.toString(), it.lineNumber, it.start) }
  )
}
