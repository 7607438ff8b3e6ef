/*
 * Checks LexemeStore.adjust: a delete and an insert at a char offset give a new store in which
 * only the touched chunks change size, starts and adj, while the old store stays as it was. Edits
 * also come from a diff Operation, and bulkAdjust spreads one Operation over stores that cover
 * consecutive ranges.
 */
package dravizo.lexer

import dravizo.diff.SideBySideDiffFragment
import dravizo.diff.SideBySideDiffFragmentType
import dravizo.diff.computeDiffEdit
import dravizo.operation.Op
import dravizo.operation.Op.Replace
import dravizo.operation.Op.Retain
import dravizo.operation.Operation
import dravizo.text.TextImpl
import dravizo.text.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class AdjustTest {
  private fun c(n: Int, vararg starts: Int, adj: Int = -1) = LexChunk(-1, n, starts, arrayOfNulls(starts.size), adj)

  private fun store(vararg cs: LexChunk) =
    cs.drop(1).fold(LexemeStore.trivial(0, "").replaceAt(cs[0], 0)) { s, x -> s.insertTail(x) }

  private fun chunks(s: LexemeStore<String>) = (0 until s.metrics.chunkCount).map { s.chunkAt(it) }

  private fun chunksWith(s: LexemeStore<String>, vararg at: Pair<Int, LexChunk>) =
    chunks(s).toMutableList().also { l -> at.forEach { (i, x) -> l[i] = x } }

  @Test
  fun kdocExamplesInADeepStore() {
    // The example chunk starts at char 80, after 40 chunks of 2 chars.
    val s = store(*Array(40) { c(2, 0) }, c(10, 0, 3, 7), c(4, 0))
    // Offset 82 is 2 into the chunk at 80: its 10 chars drop to 5, and the starts 3 and 7, inside
    // the removed 2..7, both become 2.
    val del = s.adjust(82, 5, 0)
    // The insert at offset 5 falls after the start 3, so only the start 7 moves, to 9.
    val ins = s.adjust(85, 0, 2)
    assertEquals(chunksWith(s, 40 to c(5, 0, 2, 2, adj = 0)), chunks(del))
    assertEquals(chunksWith(s, 40 to c(12, 0, 3, 9, adj = 1)), chunks(ins))
    assertEquals(listOf(89, 96, 94), listOf(del, ins, s).map { it.metrics.charCount })
    assertSame(s, s.adjust(85, 0, 0))
  }

  @Test
  fun atTheEndOnlyInsertionWorks() {
    val s = store(c(3, 0), c(4, 0, 2))
    assertEquals(listOf(c(3, 0), c(7, 0, 2, adj = 1)), chunks(s.adjust(7, 0, 3)))
    assertThrows(IllegalArgumentException::class.java) { s.adjust(7, 1, 0) }
    assertThrows(NullPointerException::class.java) { s.adjust(8, 0, 1) }
  }

  @Test
  fun deletionRunsOverIntoFollowingChunks() {
    val s = store(c(4, 0), *Array(40) { c(1, 0) }, c(10, 0, 3, 7))
    // The 45 chars run from offset 2 of the first chunk (2 chars), through all 40 one-char chunks,
    // and take the last 3 from the 10-char chunk, whose starts 0, 3, 7 become 0, 0, 4.
    assertEquals(listOf(c(2, 0, adj = 0)) + List(40) { c(0, 0, adj = 0) } + c(7, 0, 0, 4, adj = 0),
        chunks(s.adjust(2, 45, 0)))
    // Ending at a chunk's end hands the insertion to the next chunk.
    assertEquals(chunksWith(s, 0 to c(2, 0, adj = 0), 1 to c(4, 0, adj = 0)), chunks(s.adjust(2, 2, 3)))
    assertThrows(IllegalArgumentException::class.java) { s.adjust(2, 53, 0) }
  }

  @Test
  fun adjustByDiffOperation() {
    val left = TextImpl("ab\ncd\nef")
    val right = TextImpl("ab\nXYZ\nef")
    val fragment = SideBySideDiffFragment(1, 1, 1, 1, SideBySideDiffFragmentType.MODIFIED)
    val s = store(c(3, 0, 2), c(5, 0, 2, 3))
    // The edit replaces "cd" at the start of the second chunk with "XYZ": the start 2 inside "cd"
    // becomes 0, the start 3 moves by the net one char to 4, and 5 chars become 6.
    assertEquals(listOf(c(3, 0, 2), c(6, 0, 0, 4, adj = 0)),
        chunks(s.adjust(left, computeDiffEdit(left, right, listOf(fragment)))))
  }

  private fun bulk(sizes: List<Int>, vararg ops: Op): List<Int> {
    val stores = sizes.map { LexemeStore.trivial(it, "") }.toMutableList()
    val ends = sizes.runningFold(0L) { a, n -> a + n }
    stores.bulkAdjust(TextImpl("0123456789"), ends.zipWithNext(::TextRange), Operation(ops.toList()))
    return stores.map { it.metrics.charCount }
  }

  @Test
  fun bulkAdjustTwoStores() {
    assertEquals(listOf(4, 6), bulk(listOf(5, 5), Retain(1), Replace("12", "x"), Retain(4), Replace("78", "xyz"), Retain(1)))
    assertEquals(listOf(5, 6), bulk(listOf(5, 5), Retain(5), Replace("ab", "xyz"), Retain(3)))
  }

  @Test
  fun bulkReplaceAcrossStoresInsertsOnlyWhereItStarts() {
    // The ranges are (0,3), (3,6), (6,10); the replace over 2..8 takes 1 char from the first,
    // which alone gets "xy", all 3 from the second and 2 from the third.
    assertEquals(listOf(4, 0, 2), bulk(listOf(3, 3, 4), Retain(2), Replace("234567", "xy"), Retain(2)))
  }
}
