package dravizo.rope

import java.util.Arrays

/**
 * A tree node: per child, a Node or a leaf datum, and its metrics. It is never changed in place.
 */
class Node<M>(val children: Array<Any>, val metrics: Array<M>)

fun <M> createNode(ops: MetricsOps<*, M>, children: Array<Any>, metrics: Array<M>): Node<M> =
  Node(children, metrics)

/**
 * A persistent B-tree whose leaves are data of type [D], and [metrics] the sum of all of them.
 */
class Tree<M, D>(
  val root: Node<M>,
  val metrics: M,
  val metricsOps: MetricsOps<D, M>,
  val splitOps: SplitOps<D>
) {
  /**
   * A zipper at the root, accumulating with [accOps].
   */
  fun <Acc> zipper(accOps: AccOps<Acc, M>): Zipper<M, D, Acc> =
    Zipper(metricsOps, splitOps, accOps, null, 0, root, metrics, accOps.empty(), false)
}

fun <M, D, Acc> zipper(tree: Tree<M, D>, accOps: AccOps<Acc, M>): Zipper<M, D, Acc> = tree.zipper(accOps)

/**
 * A node not yet made into a tree.
 */
class TreeNode<M, D>(val node: Node<M>, val metricsOps: MetricsOps<D, M>, val splitOps: SplitOps<D>)

object RopeImpl {
  /**
   * Groups a wide node's children into levels of at most splitThreshold() until one root is left.
   */
  fun <M, D> growTree(node: TreeNode<M, D>): Tree<M, D> {
    var root = node.node
    val threshold = node.splitOps.splitThreshold()
    while (root.children.size > threshold) {
      val parts = splitNode(root, threshold, node.metricsOps)
      root = Node(parts.map { it.first }.toTypedArray<Any>(), parts.map { it.second }.toArrayOf(root.metrics))
    }
    return Tree(root, node.metricsOps.rf(root.metrics.toList()), node.metricsOps, node.splitOps)
  }

  /**
   * Splits a node into as few nodes of near-equal size as keep each within [threshold] children,
   * each paired with its metrics.
   */
  internal fun <M> splitNode(node: Node<M>, threshold: Int, ops: MetricsOps<*, M>): List<Pair<Node<M>, M>> {
    val size = node.children.size
    val parts = (size + threshold - 1) / threshold
    return (0 until parts).map { part ->
      val from = size * part / parts
      val to = size * (part + 1) / parts
      val metrics = node.metrics.copyOfRange(from, to)
      Node(node.children.copyOfRange(from, to), metrics) to ops.rf(metrics.toList())
    }
  }
}

/**
 * A typed array of these metrics; [like] gives the array's runtime type.
 */
internal fun <M> List<M>.toArrayOf(like: Array<M>): Array<M> {
  val result = Arrays.copyOf(like, size)
  forEachIndexed { i, m -> result[i] = m }
  return result
}
