package dravizo.lexer

import dravizo.rope.Zipper
import dravizo.rope.data
import dravizo.rope.downToLastLeaf
import dravizo.rope.nextLeaf
import dravizo.rope.replace
import dravizo.rope.scanToLeaf

/**
 * A position in a [LexemeStore]: at its root, or at one chunk.
 */
class LexemeZipper(val zipper: Zipper<LexMetrics, LexChunk, LexMetrics>) {
  /**
   * The counts of all chunks before this position.
   */
  val acc: LexMetrics
    get() = zipper.acc

  fun lexChunk(): LexChunk = zipper.data()

  fun rightmostLeaf(): LexemeZipper = LexemeZipper(zipper.downToLastLeaf())

  /**
   * The chunk whose chars hold [charIndex]; null when it is at or past the end.
   */
  fun scanToCharIndex(charIndex: Int): LexemeZipper? =
    zipper.scanToLeaf { it.charCount > charIndex }?.let(::LexemeZipper)

  /**
   * Chunk number [chunkIndex]; null past the last.
   */
  fun scanToChunkIndex(chunkIndex: Int): LexemeZipper? =
    zipper.scanToLeaf { it.chunkCount > chunkIndex }?.let(::LexemeZipper)

  fun replaceChunk(chunk: LexChunk): LexemeZipper =
    LexemeZipper(zipper.replace(chunk, LexemeStore.calculateMetrics(chunk)))

  fun hasNext(): Boolean = zipper.hasNextLeaf()

  fun nextLeaf(): LexemeZipper = LexemeZipper(requireNotNull(zipper.nextLeaf()))

  fun <T> root(): LexemeStore<T> = LexemeStore(zipper.root())
}
