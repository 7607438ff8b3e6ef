package dravizo.text

/**
 * A half-open span [start, end) of char offsets.
 */
data class TextRange(val start: Long, val end: Long) {
  val length: Long
    get() = end - start
}
