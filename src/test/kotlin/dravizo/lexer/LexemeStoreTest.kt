/*
 * Checks that each edit of a LexemeStore returns a new store whose chunk order and metrics match a
 * plain list edited the same way, while every earlier store still matches its own list.
 */
package dravizo.lexer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LexemeStoreTest {
  // Distinct char counts keep the order checkable; 1 to 3 lexemes keep lexCount apart from chunkCount.
  private fun ch(n: Int) = LexChunk(-1, n, IntArray(n % 3 + 1) { it }, arrayOfNulls(n % 3 + 1), -1)

  @Test
  fun buildAndEditLeaveEarlierStoresUnchanged() {
    val steps = mutableListOf(
        LexemeStore.trivial(5, "t") to listOf(LexChunk(0, 5, intArrayOf(0), arrayOf<Any?>("t"), 0)))
    // Edits the latest store and a copy of its expected list, then appends the pair, so earlier
    // pairs stay as they were.
    fun step(edit: (LexemeStore<String>) -> LexemeStore<String>, expect: (MutableList<LexChunk>) -> Unit) {
      val (s, e) = steps.last()
      steps += edit(s) to e.toMutableList().also(expect)
    }
    // 101 chunks: past NodeSize, so nodes split and the tree has more than one level.
    step({ (10 until 110).fold(it) { s, n -> s.insertTail(ch(n)) } }, { e -> (10 until 110).forEach { e += ch(it) } })
    step({ it.insertHead(listOf(ch(200), ch(201))) }, { it.addAll(0, listOf(ch(200), ch(201))) })
    step({ it.insertAt(listOf(ch(300)), 50) }, { it.add(50, ch(300)) })
    step({ it.deleteHead() }, { it.removeAt(0) })
    step({ it.deleteTail() }, { it.removeAt(it.lastIndex) })
    step({ it.replaceAt(ch(400), 7) }, { it[7] = ch(400) })
    step({ it.rewriteChunk(3) { c -> c.copy(charCount = c.charCount + 1000) } },
        { it[3] = it[3].copy(charCount = it[3].charCount + 1000) })
    // Re-checks every store, the first included, so an edit that changed an older store would fail
    // here.
    for ((s, e) in steps) {
      val m = s.metrics
      assertEquals(listOf(e.size, e.sumOf { it.charCount }, e.sumOf { it.lexemes.size }),
          listOf(m.chunkCount, m.charCount, m.lexCount))
      assertEquals(e, (0 until m.chunkCount).map { s.chunkAt(it) })
    }
  }
}
