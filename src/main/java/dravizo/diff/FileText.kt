/*
 * Splits a text into line records at construction and answers line-based queries over them. Init
 * walks a LineTokenizer, storing each line's offsets, adding an empty trailing line when the last
 * line has a separator, and keeping the line ending only if one kind appears. Each Line reads
 * characters through its FileText, compares and hashes by content (optionally ignoring
 * whitespace), and clips the file's syntax markup to its own span. The binary search in
 * offsetToLine depends on the lines list being in offset order.
 */
package dravizo.diff

import dravizo.text.TextRange
import kotlin.math.max
import kotlin.math.min

class FileText(
  val text: CharSequence,
  val extraSyntaxMarkup: List<SyntaxMarkup> = emptyList(),
  val markup: FileMarkup = FileMarkup.empty
) {
  // precalculated lines of the text
  val lines: List<Line>

  // the single line ending used in the text, or null if there is none or they are mixed
  val lineEnding: LineEnding?

  init {
    val _lines = ArrayList<Line>(text.length / 36)
    val tokenizer = LineTokenizer(text)
    var last: LineEnding? = null
    val lineSeparators = HashSet<LineEnding>()
    while (!tokenizer.atEnd) {
      val i = tokenizer.offset
      val j = tokenizer.offset + tokenizer.length
      _lines.add(Line(this, _lines.size, i, j))
      // Only the final line's separator decides whether the fictive line below is added.
      last = tokenizer.lineSeparator
      if (last != null)
        lineSeparators.add(last)
      tokenizer.advance()
    }
    //support for fictive line
    if (_lines.size > 0 && last != null)
      // It is empty, sits at text.length and takes the next index.
      _lines.add(Line(this, _lines.size, text.length, text.length))
    lines = _lines
    lineEnding = lineSeparators.singleOrNull()
  }

  val isEmpty: Boolean = text.isEmpty()

  /**
   * toLine is exclusive; the span keeps whatever lies between the lines.
   */
  fun getText(fromLine: Int, toLine: Int): CharSequence {
    assert(fromLine >= 0)
    assert(toLine <= lines.size)
    assert(fromLine < toLine)
    return text.subSequence(lines[fromLine].start, lines[toLine - 1].end)
  }

  /**
   * Past the end, a new empty line at text.length carrying index i is returned and is not stored.
   */
  fun getLine(i: Int): Line {
    if (i >= lines.size) return Line(this, i, text.length, text.length) //insert at end
    return lines[i]
  }

  fun getLineSafe(i: Int): Line? {
    if (i < 0 || i >= lines.size) return null
    return lines[i]
  }

  /**
   * An offset equal to a line's end counts as that line: with lines [0,3) and [4,7), offset 3
   * gives 0 and offset 4 gives 1.
   */
  fun offsetToLine(offset: Int): Int {
    if (lines.isEmpty()) return 0
    var low = 0
    var high: Int = lines.size - 1

    while (low <= high) {
      val mid: Int = (low + high) ushr 1
      val midVal: Line = lines[mid]
      when {
        midVal.end < offset -> low = mid + 1
        offset >= midVal.start -> return mid
        else -> high = mid - 1
      }
    }
    // Reached when the offset lies in no line: beyond every line it clamps to the last line, and
    // on the '\n' of a CRLF it maps to the line that separator ends.
    return maxOf(high, 0)
  }

  class Line(
    private val file: FileText,
    val lineNumber: Int, //0 - based
    val start: Int, // inclusive
    val end: Int // exclusive
  ) {

    private val fileText: CharSequence
      get() = file.text

    val lineText: CharSequence
      get() = fileText.subSequence(start, end)

    fun isEmptyOrBlank(): Boolean {
      return (start until end).all { Character.isWhitespace(fileText[it]) }
    }

    val range: TextRange
      get() = TextRange(start.toLong(), end.toLong())

    val length: Int
      get() = (end - start)

    fun syntax(): List<SyntaxMarkup>? {
      //FIXME: not lazy NEEDS to be cached
      fun List<SyntaxMarkup>.buildSyntaxRanges(): List<SyntaxMarkup> {
        // Needs the list sorted and non-overlapping: -1 means the markup lies wholly before the
        // line, 1 wholly after it, and 0 that it overlaps.
        val item = binarySearch { item ->
          when {
            item.range.end <= start -> -1
            item.range.start >= end -> 1
            else -> 0
          }
        }

        fun SyntaxMarkup.isInLine(): Boolean {
          // The overlap is strict, so zero-length markup, or markup that only touches the line, is
          // left out.
          return max(range.start, start.toLong()) < min(range.end, end.toLong())
        }

        // there can be more than one entry inside the line because markup returns only nonoverlapping items
        return if (item < 0) emptyList()
        else {
          val ranges = ArrayList<SyntaxMarkup>()
          var from = item
          // binarySearch may hit any overlapping entry, so step back to the first one.
          while (from > 0 && this[from - 1].isInLine()) {
            from--
          }

          while (from < this.size && this[from].isInLine()) {
            // Clip to the line and shift to line-relative offsets: line [10,20) with markup [5,12)
            // yields [0,2).
            val s = max(this[from].range.start, start.toLong())
            val e = min(this[from].range.end, end.toLong())
            ranges.add(this[from].withRange(TextRange(s - start, e - start)))
            from++
          }
          ranges
        }
      }
      val all = listOf(file.markup.syntax, file.extraSyntaxMarkup).flatMap { it.buildSyntaxRanges() }
      return if (all.isEmpty()) null else all
    }


    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Line) return false
      return equals(other, false)
    }

    /**
     * Compares characters only, ignoring file and position; when whitespace is ignored it is
     * skipped anywhere on both sides, so "a b" equals "ab".
     */
    fun equals(line: Line, ignoreWhiteSpaces: Boolean): Boolean {
      val fti = fileText
      val ftj = line.fileText
      if (ignoreWhiteSpaces) {
        var i = start
        var j = line.start
        while (i < end || j < line.end) {
          while (i < end && Character.isWhitespace(fti[i])) {
            i++
          }
          while (j < line.end && Character.isWhitespace(ftj[j])) {
            j++
          }
          if (i < end && j < line.end && fti[i] != ftj[j]) {
            return false
          } else if (i == end && j < line.end || i < end && j == line.end) {
            return false
          }
          ++i
          ++j
        }
        return true
      }

      if (end - start != line.end - line.start) {
        return false
      }
      var i = start
      var j = line.start
      while (i < end && j < line.end) {
        if (fti[i] != ftj[j]) {
          return false
        }
        ++i
        ++j
      }
      return true
    }

    /**
     * Skips whitespace as equals(line, true) does, so lines equal under it hash alike; "ab" gives
     * 97*17=1649, then 1649*19+98*17=32997, wrapping on overflow.
     */
    fun hashCode(ignoreWhiteSpaces: Boolean): Int {
      var h = 0
      val ft = fileText
      for (i in start until end) {
        val ch = ft[i]
        if (ignoreWhiteSpaces && Character.isWhitespace(ch)) {
          continue
        }
        h = h * 19 + ch.code * 17
      }
      return h
    }

    override fun hashCode(): Int {
      return hashCode(false)
    }

    fun subStr(textRange: TextRange): String {
      // textRange is line-relative and must lie within the line.
      assert(textRange.start >= 0 && textRange.end <= length)
      return fileText.subSequence(start + textRange.start.toInt(), start + textRange.end.toInt()).toString()
    }

    override fun toString(): String {
      return lineText.toString()
    }

  }

  /**
   * Markup is ignored; equality follows the CharSequence's own equals.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FileText) return false
    return text == other.text
  }

  override fun hashCode(): Int {
    return text.hashCode()
  }

  companion object {
    val Empty = FileText("")
  }

}
