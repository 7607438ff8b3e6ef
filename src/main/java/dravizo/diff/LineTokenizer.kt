/*
 * Steps through text one line at a time, each advance skipping the previous separator and scanning
 * to the next CR or LF.
 */
package dravizo.diff

// Walks the text line by line, tracking each line's offset, length and separator
class LineTokenizer(val text: CharSequence) {
    var offset: Int = 0
    var length: Int = 0
    var lineSeparator: LineEnding? = null
    var atEnd: Boolean = false

    init {
        advance()
    }

    fun advance() {
        // Start past the previous separator; at text length atEnd is set and the last line's
        // fields stay.
        var i = offset + length + lineSeparator.length
        val textLength = text.length
        if (i >= textLength) {
            atEnd = true
            return
        }

        while (i < textLength) {
            val c = text[i]
            if (c == '\r' || c == '\n') {
                break
            }
            i++
        }

        offset += length + lineSeparator.length
        length = i - offset
        lineSeparator = when {
            // A CR directly followed by LF counts as one CRLF; null means the line ran to the
            // text's end.
            i < textLength && text[i] == '\r' -> if (i < textLength - 1 && text[i + 1] == '\n') LineEnding.CRLF else LineEnding.CR
            i < textLength && text[i] == '\n' -> LineEnding.LF
            else -> null
        }
    }
}
