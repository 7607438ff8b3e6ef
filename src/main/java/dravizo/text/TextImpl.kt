package dravizo.text

/**
 * A [Text] over a String.
 */
class TextImpl(private val text: String) : Text {

  enum class CodepointClass { SPACE, SEPARATOR, WORD }

  override fun charsCount(): Long = text.length.toLong()

  // Counted once: callers such as ijDiff ask for it per diff fragment.
  private val linesCount by lazy { text.count { it == '\n' } + 1 }

  override fun linesCount(): Int = linesCount

  override fun charSequence(): CharSequence = text

  override fun charSequence(from: Long, to: Long): CharSequence = text.subSequence(from.toInt(), to.toInt())

  override fun zipper(): TextZipper = TextZipper(this, 0L)

  override fun lines(withSeparators: Boolean, withLastEmptyLine: Boolean): TextLines {
    val lines = ArrayList<TextFragment>()
    var lineStart = 0
    while (true) {
      val newline = text.indexOf('\n', lineStart)
      if (newline < 0) break
      lines.add(TextFragment(text, lineStart.toLong(), (if (withSeparators) newline + 1 else newline).toLong()))
      lineStart = newline + 1
    }
    // The line after the last '\n' is empty only when the text ends in '\n' or is empty.
    if (lineStart < text.length || withLastEmptyLine) {
      lines.add(TextFragment(text, lineStart.toLong(), text.length.toLong()))
    }
    return TextLines(lines)
  }

  override fun toString(): String = text

  companion object {
    /**
     * Whitespace is SPACE; a letter, digit or '_' is WORD; anything else is SEPARATOR.
     */
    fun codepointClass(c: Char): CodepointClass = when {
      c.isWhitespace() -> CodepointClass.SPACE
      c.isLetterOrDigit() || c == '_' -> CodepointClass.WORD
      else -> CodepointClass.SEPARATOR
    }

    /**
     * The columns a char takes: 2 for East Asian wide and full-width chars, else 1.
     */
    fun charGeomLength(c: Char): Int = when (c.code) {
      in 0x1100..0x115F, in 0x2E80..0x303E, in 0x3041..0x33FF, in 0x3400..0x4DBF,
      in 0x4E00..0x9FFF, in 0xA000..0xA4CF, in 0xAC00..0xD7A3, in 0xF900..0xFAFF,
      in 0xFE30..0xFE4F, in 0xFF00..0xFF60, in 0xFFE0..0xFFE6 -> 2
      else -> 1
    }
  }
}
