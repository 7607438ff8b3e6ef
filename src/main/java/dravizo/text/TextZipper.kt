package dravizo.text

/**
 * A position in a text that moves forward. It is immutable: each move gives a new zipper.
 */
class TextZipper(private val text: Text, private val offset: Long) {

  /**
   * An immutable zipper is already safe to move many times, so it is its own transient form.
   */
  fun asTransient(): TextZipper = this

  /**
   * Moves forward [len] chars, never past the end of the text.
   */
  fun retain(len: Long): TextZipper = TextZipper(text, minOf(offset + len, text.charsCount()))

  fun charOffset(): Long = offset
}
