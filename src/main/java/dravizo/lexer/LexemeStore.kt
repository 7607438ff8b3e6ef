/*
 * Keeps a lexer's output in a rope whose leaves are LexChunk values, each summarized by LexMetrics
 * counts of chunks, characters, lexemes, restartable states and adjustments. Each edit walks a
 * zipper to the target leaf or its parent node, rebuilds that node's child and metric arrays,
 * replaces it with the summed metrics, and returns a new store from the zipper's root. The
 * companion Ops supplies the metric calculation, summation and subtraction that the rope and
 * zipper use. trivial builds a one-chunk starting store.
 */
package dravizo.lexer

import dravizo.rope.AccOps
import dravizo.rope.MetricsOps
import dravizo.rope.SplitOps
import dravizo.rope.Tree
import dravizo.rope.createNode
import dravizo.rope.downToLastLeaf
import dravizo.rope.downToLeaf
import dravizo.rope.node
import dravizo.rope.remove
import dravizo.rope.replace
import dravizo.rope.zipper

import java.util.Arrays

/**
 * T is not read by any member here; it only types the stores that edits return.
 */
data class LexemeStore<T>(val rope: Tree<LexMetrics, LexChunk>) {
  val metrics get() = rope.metrics

  fun zipper() = LexemeZipper(zipper(rope, Ops))

  /**
   * Appends one chunk after the last leaf by rebuilding that leaf's parent. When the root itself
   * is the leaf, there is no parent and the zipper itself is rebuilt. The node's own metric is
   * recomputed with rf over all its child metrics.
   */
  fun insertTail(chunk: LexChunk): LexemeStore<T> {
    val zipper = zipper(rope, Ops).downToLastLeaf()
    val node = zipper.parent ?: zipper
    val newNode = node.node().run {
      createNode(Ops,
          children = children.concat(arrayOf(chunk)),
          metrics = metrics.concat(arrayOf(Ops.calculateMetrics(chunk))))
    }
    return LexemeZipper(node.replace(newNode, Ops.rf(newNode.metrics.toList()))).root()
  }

  /**
   * Inserts chunks so that the first one lands at chunkIndex and later chunks shift right; index 0
   * is delegated to insertHead. The non-null assertion fails if the scan finds no chunk at
   * chunkIndex.
   */
  fun insertAt(chunk: List<LexChunk>, chunkIndex: Int): LexemeStore<T> {
    if (chunkIndex == 0) return insertHead(chunk)
    val zipper = zipper().scanToChunkIndex(chunkIndex)!!.zipper
    val node = zipper.parent ?: zipper
    val chunkMetrics = chunk.map { Ops.calculateMetrics(it) }
    val newNode = node.node().run {
      // A node without children is rebuilt from the new chunks alone.
      if (children.isEmpty()) {
        createNode(Ops, chunk.toTypedArray(), chunkMetrics.toTypedArray())
      } else {
        // position of the insertion among the parent's children
        val index = chunkIndex - node.acc.chunkCount

        // node.acc.chunkCount counts the chunks before this node, so chunkIndex 66 with 64 earlier
        // chunks gives index 2, and the new chunks go before the node's third child. Children and
        // metrics are sliced identically so they stay index-aligned.
        createNode(Ops,
            children = children.sliceArray(0 until index)
                .concat(chunk.toTypedArray())
                .concat(children.sliceArray(index until children.size)),
            metrics = metrics.sliceArray(0 until index)
                .concat(chunkMetrics.toTypedArray())
                .concat(metrics.sliceArray(index until metrics.size)))

      }
    }
    return LexemeZipper(node.replace(newNode, Ops.rf(newNode.metrics.toList()))).root()
  }

  /**
   * Prepends chunks before the first leaf by rebuilding its parent; metrics are prepended in the
   * same order as the children.
   */
  fun insertHead(chunk: List<LexChunk>): LexemeStore<T> {
    val zipper = zipper(rope, Ops).downToLeaf()
    val node = zipper.parent ?: zipper
    val chunkMetrics = chunk.map { Ops.calculateMetrics(it) }
    val newNode = node.node().run {
      createNode(Ops,
          children = arrayOf(*chunk.toTypedArray(), *children),
          metrics = chunkMetrics.toTypedArray().concat(metrics))
    }
    return LexemeZipper(node.replace(newNode, Ops.rf(newNode.metrics.toList()))).root()
  }

  fun deleteHead(): LexemeStore<T> {
    return LexemeZipper(zipper(rope, Ops).downToLeaf().remove()).root()
  }

  fun deleteTail(): LexemeStore<T> {
    return LexemeZipper(zipper(rope, Ops).downToLastLeaf().remove()).root()
  }

  fun replaceAt(chunk: LexChunk, chunkIndex: Int): LexemeStore<T> {
    val zipper = zipper().scanToChunkIndex(chunkIndex)!!
    return zipper.replaceChunk(chunk).root()
  }

  fun chunkAt(chunkIndex: Int): LexChunk {
    val zipper = zipper().scanToChunkIndex(chunkIndex)!!
    return zipper.lexChunk()
  }

  /**
   * Reads the chunk, applies operation and writes the result back at the same index, so it scans
   * to that index twice.
   */
  fun rewriteChunk(chunkIndex: Int, operation: (LexChunk) -> LexChunk): LexemeStore<T> {
    return replaceAt(operation(chunkAt(chunkIndex)), chunkIndex)
  }

  companion object Ops : SplitOps<LexChunk>,
      MetricsOps<LexChunk, LexMetrics>, AccOps<LexMetrics, LexMetrics> {
    const val LeafSize = 128
    const val NodeSize = 32

    override fun calculateMetrics(data: LexChunk): LexMetrics {
      return LexMetrics(
          chunkCount = 1,
          charCount = data.charCount,
          lexCount = data.lexemes.size,
          restartableStatesCount = if (data.restartableStateIndex >= 0) 1 else 0,
          adjustmentsCount = if (data.adjustedIndex >= 0) 1 else 0)
    }

    override fun emptyMetrics(): LexMetrics {
      return LexMetrics.empty
    }

    override fun splitThreshold(): Int {
      return NodeSize
    }

    /**
     * Leaves are never reported as overflown or underflown; mergeLeaves and splitLeaf below throw
     * if they are called.
     */
    override fun isLeafOverflown(leafData: LexChunk): Boolean {
      return false
    }

    override fun isLeafUnderflown(leafData: LexChunk): Boolean {
      return false
    }

    override fun mergeLeaves(leafData1: LexChunk, leafData2: LexChunk): LexChunk {
      throw UnsupportedOperationException()
    }

    override fun splitLeaf(leaf: LexChunk): List<LexChunk> {
      throw UnsupportedOperationException()
    }

    /**
     * Sums every count field-wise; for example, charCount 10 and 5 give 15.
     */
    override fun rf(m1: LexMetrics, m2: LexMetrics): LexMetrics {
      return LexMetrics(
          chunkCount = m1.chunkCount + m2.chunkCount,
          lexCount = m1.lexCount + m2.lexCount,
          charCount = m1.charCount + m2.charCount,
          restartableStatesCount = m1.restartableStatesCount + m2.restartableStatesCount,
          adjustmentsCount = m1.adjustmentsCount + m2.adjustmentsCount
      )
    }

    /**
     * Same field-wise sum over a list; an empty list gives all zeros.
     */
    override fun rf(metrics: List<LexMetrics>): LexMetrics {
      var chunkCount = 0
      var lexCount = 0
      var charCount = 0
      var adjustmentsCount = 0
      var restartableStatesCount = 0
      metrics.forEach {
        chunkCount += it.chunkCount
        lexCount += it.lexCount
        charCount += it.charCount
        adjustmentsCount += it.adjustmentsCount
        restartableStatesCount += it.restartableStatesCount
      }

      return LexMetrics(restartableStatesCount,
          lexCount,
          chunkCount,
          charCount,
          adjustmentsCount)
    }

    override fun empty(): LexMetrics {
      return emptyMetrics()
    }

    /**
     * isLeaf is ignored; accumulation is plain field-wise addition.
     */
    override fun add(acc: LexMetrics, m: LexMetrics, isLeaf: Boolean): LexMetrics {
      return rf(acc, m)
    }

    override fun copy(acc: LexMetrics): LexMetrics {
      return acc.copy()
    }

    /**
     * Declares that subtract below may be used on accumulated metrics.
     */
    override val supportsSubtraction: Boolean
      get() = true

    /**
     * Field-wise inverse of rf(m1, m2), so subtracting b from rf(a, b) gives back each count of a;
     * isLeaf is ignored here as in add.
     */
    override fun subtract(acc: LexMetrics, m: LexMetrics, isLeaf: Boolean): LexMetrics {
      return LexMetrics(
          restartableStatesCount = acc.restartableStatesCount - m.restartableStatesCount,
          lexCount = acc.lexCount - m.lexCount,
          chunkCount = acc.chunkCount - m.chunkCount,
          charCount = acc.charCount - m.charCount,
          adjustmentsCount = acc.adjustmentsCount - m.adjustmentsCount
      )
    }

    /**
     * Builds a store holding one chunk of charCount characters with a single entry of type
     * starting at 0. The root's metrics are that chunk's metrics, with chunkCount 1.
     */
    fun <T> trivial(charCount: Int, type: T): LexemeStore<T> {
      val lex = LexChunk(0, charCount, intArrayOf(0), arrayOf<Any?>(type), 0)
      val metrics = calculateMetrics(lex)

      return LexemeStore(Tree(
          createNode(
              this,
              children = arrayOf(lex),
              metrics = arrayOf(metrics)
          ),
          metrics,
          this,
          this
      ))
    }
  }
}

/**
 * Counts lexemes by the length of lexemeStarts.
 */
fun LexChunk.lexemeCount(): Int {
  return lexemeStarts.size
}

/**
 * Returns a new array with elements appended: Arrays.copyOf grows this array to the combined size,
 * then arraycopy fills the tail, so [a, b].concat([c]) gives [a, b, c].
 */
inline fun <reified T> Array<T>.concat(elements: Array<T>): Array<T> {
  val originalSize = size
  val arraySize = elements.size
  val result = Arrays.copyOf(this, originalSize + arraySize)
  System.arraycopy(elements, 0, result, originalSize, arraySize)
  return result
}
