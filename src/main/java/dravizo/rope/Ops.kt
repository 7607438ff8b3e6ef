package dravizo.rope

/**
 * Measures leaf data of type [D] as metrics [M], and sums metrics.
 */
interface MetricsOps<D, M> {
  fun calculateMetrics(data: D): M

  fun emptyMetrics(): M

  fun rf(m1: M, m2: M): M

  /**
   * Sums a list of metrics, starting from [emptyMetrics].
   */
  fun rf(metrics: List<M>): M = metrics.fold(emptyMetrics()) { acc, m -> rf(acc, m) }

  /**
   * The size of the array [longComponents] gives.
   */
  val longComponentsFactor: Int
    get() = 0

  /**
   * The metrics' Long components that [goToOrNull] scans by, indexed by [LongOffsetKind.value].
   */
  fun longComponents(metrics: M): LongArray = LongArray(0)
}

/**
 * When the tree splits and merges.
 */
interface SplitOps<D> {
  /**
   * A node with more children than this is split.
   */
  fun splitThreshold(): Int

  fun isLeafOverflown(leafData: D): Boolean = false

  fun isLeafUnderflown(leafData: D): Boolean = false

  fun mergeLeaves(leafData1: D, leafData2: D): D = throw UnsupportedOperationException()

  fun splitLeaf(leaf: D): List<D> = throw UnsupportedOperationException()
}

/**
 * Accumulates the metrics [M] of all that lies before a zipper's position into an [Acc].
 */
interface AccOps<Acc, M> {
  fun empty(): Acc

  /**
   * Adds the metrics of a node, or of a leaf datum when [isLeaf]. It may reuse [acc].
   */
  fun add(acc: Acc, m: M, isLeaf: Boolean): Acc

  fun copy(acc: Acc): Acc

  /**
   * Whether [subtract] undoes [add].
   */
  val supportsSubtraction: Boolean

  fun subtract(acc: Acc, m: M, isLeaf: Boolean): Acc
}

/**
 * Adds the metrics of a leaf datum.
 */
fun <Acc, M> AccOps<Acc, M>.add(acc: Acc, m: M): Acc = add(acc, m, true)

/**
 * How [goToOrNull] reads an accumulator, and how it finds a target within a leaf datum.
 */
interface ScanOps<Acc, D> {
  fun longComponent(acc: Acc, componentIndex: Int): Long

  /**
   * The component that counts leaf data.
   */
  val quantifierIndex: Int

  /**
   * Given [oacc] at [leafStart], the start of [data], gives the accumulator where [target] is
   * reached in component [componentIndex]: past [data] when the target lies beyond it.
   */
  fun scanLocally(oacc: Acc, leafStart: Acc, data: D, componentIndex: Int, target: Long): Acc
}

/**
 * Which Long component of the metrics an offset counts.
 */
class LongOffsetKind(val value: Int)
