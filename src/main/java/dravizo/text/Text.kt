package dravizo.text

/**
 * An immutable text. Lines end at '\n'.
 */
interface Text {
  fun charsCount(): Long

  /**
   * Equals `lines().size`: one more than the count of '\n'.
   */
  fun linesCount(): Int

  fun charSequence(): CharSequence

  fun charSequence(from: Long, to: Long): CharSequence

  fun zipper(): TextZipper

  /**
   * With [withSeparators] each line's toChar includes its '\n'. With [withLastEmptyLine] the empty
   * line after a final '\n', and the one line of an empty text, are kept; false leaves them out.
   */
  fun lines(withSeparators: Boolean = false, withLastEmptyLine: Boolean = true): TextLines
}
