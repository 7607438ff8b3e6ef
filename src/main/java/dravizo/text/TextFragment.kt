package dravizo.text

/**
 * The chars [fromChar, toChar) of a text.
 */
class TextFragment(private val text: CharSequence, val fromChar: Long, val toChar: Long) {

  /**
   * The fragment's chars, indexed from its start; [getAbsolute] reads by text offset instead.
   */
  inner class FragmentChars : CharSequence {
    override val length: Int
      get() = (toChar - fromChar).toInt()

    override fun get(index: Int): Char = text[fromChar.toInt() + index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
      text.subSequence(fromChar.toInt() + startIndex, fromChar.toInt() + endIndex)

    fun getAbsolute(index: Long): Char = text[index.toInt()]

    override fun toString(): String = text.subSequence(fromChar.toInt(), toChar.toInt()).toString()
  }

  fun asCharSequence(): FragmentChars = FragmentChars()

  override fun toString(): String = asCharSequence().toString()
}

/**
 * The lines of a text, in order.
 */
class TextLines(lines: List<TextFragment>) : List<TextFragment> by lines
