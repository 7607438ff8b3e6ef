/*
 * Checks how TextRange.intersect places an edit against a store range, how Text.lines handles
 * separators and the last empty line, and how normalizeSoft merges neighbouring ops.
 */
package dravizo.text

import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.operation.normalizeSoft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextTest {
  private val store = TextRange(5, 10)

  private fun edit(start: Long, end: Long) = TextRange(start, end).intersect(store)

  @Test
  fun intersectTellsHowAnEditLiesAgainstAStore() {
    // Against the store (5,10), an empty edit at either end is Inside, while (10,12) and (2,5),
    // which only touch the store, are None with an empty result.
    assertEquals(TextRange(6, 8) to IntersectionType.Inside, edit(6, 8))
    assertEquals(TextRange(5, 5) to IntersectionType.Inside, edit(5, 5))
    assertEquals(TextRange(10, 10) to IntersectionType.Inside, edit(10, 10))
    // After starts inside and runs past the end, Before starts ahead and ends inside, Outside
    // covers the whole store; each result is clipped to (5,10).
    assertEquals(TextRange(8, 10) to IntersectionType.After, edit(8, 12))
    assertEquals(TextRange(5, 7) to IntersectionType.Before, edit(3, 7))
    assertEquals(TextRange(5, 10) to IntersectionType.Outside, edit(3, 12))
    assertEquals(IntersectionType.None, edit(10, 12).second)
    assertEquals(IntersectionType.None, edit(2, 5).second)
    assertEquals(0L, edit(2, 5).first.length)
  }

  private fun Text.lineStrings(withSeparators: Boolean, withLastEmptyLine: Boolean) =
    lines(withSeparators, withLastEmptyLine).map { it.toString() }

  @Test
  fun linesKeepSeparatorsAndTheLastEmptyLineOnlyWhenAsked() {
    val endsInNewline = TextImpl("ab\nc\n")
    assertEquals(listOf("ab", "c", ""), endsInNewline.lineStrings(false, true))
    assertEquals(listOf("ab\n", "c\n"), endsInNewline.lineStrings(true, false))
    // lines() with its defaults has as many entries as linesCount reports.
    assertEquals(endsInNewline.linesCount(), endsInNewline.lines().size)

    val noNewline = TextImpl("ab\nc")
    assertEquals(listOf("ab\n", "c"), noNewline.lineStrings(true, true))
    assertEquals(listOf("ab", "c"), noNewline.lineStrings(false, false))

    val empty = TextImpl("")
    // Empty text has one empty line only when the last empty line is asked for.
    assertEquals(listOf(""), empty.lineStrings(false, true))
    assertEquals(emptyList<String>(), empty.lineStrings(false, false))
  }

  @Test
  fun normalizeSoftMergesNeighboursAndDropsEmptyOps() {
    val ops = listOf(
      Op.Retain(2), Op.Retain(0), Op.Retain(3), Op.Replace("", ""),
      Op.Replace("a", "b"), Op.Replace("c", ""), Op.Retain(1)
    )
    // The three Retains add up to Retain(5), Replace("", "") is dropped, and the two adjacent
    // Replaces join into Replace("ac", "b").
    assertEquals(
      Operation(listOf(Op.Retain(5), Op.Replace("ac", "b"), Op.Retain(1))),
      Operation(ops).normalizeSoft()
    )
  }
}
