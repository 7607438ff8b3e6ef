package dravizo.rope

/**
 * A position in a [Tree]: at a node or at a leaf datum. [acc] sums all that lies before it.
 * Changes made here reach the tree only through [parent] and [root]; the tree is never changed.
 */
class Zipper<M, D, Acc> internal constructor(
  private val metricsOps: MetricsOps<D, M>,
  private val splitOps: SplitOps<D>,
  private val accOps: AccOps<Acc, M>,
  private val up: Zipper<M, D, Acc>?,
  internal val index: Int,
  internal val item: Any,
  internal val metrics: M,
  val acc: Acc,
  private val changed: Boolean
) {
  internal val isNode: Boolean
    get() = item is Node<*>

  /**
   * The zipper of the enclosing node with this zipper's changes applied; null at the root.
   */
  val parent: Zipper<M, D, Acc>?
    get() = if (up == null || !changed) up else up.splice(index, index + 1, listOf(item to metrics))

  /**
   * The zipper at child [i] of the node here, whose acc is [childAcc].
   */
  internal fun child(i: Int, childAcc: Acc): Zipper<M, D, Acc> {
    val node = node()
    return Zipper(metricsOps, splitOps, accOps, this, i, node.children[i], node.metrics[i], childAcc, false)
  }

  /**
   * [childAcc], the acc at child [i] of the node here, with that child added.
   */
  internal fun accAfter(i: Int, childAcc: Acc): Acc {
    val node = node()
    return accOps.add(childAcc, node.metrics[i], node.children[i] !is Node<*>)
  }

  /**
   * The zipper at child [i] of the node here.
   */
  internal fun down(i: Int): Zipper<M, D, Acc> = child(i, (0 until i).fold(acc) { childAcc, j -> accAfter(j, childAcc) })

  /**
   * The zipper at the last child of the node here: where the accumulator subtracts, the node's
   * end less that child, else a sum of the children before it.
   */
  internal fun downToLast(): Zipper<M, D, Acc> {
    val node = node()
    val last = node.children.lastIndex
    if (!accOps.supportsSubtraction) return down(last)
    val end = accOps.add(acc, metrics, false)
    return child(last, accOps.subtract(end, node.metrics[last], node.children[last] !is Node<*>))
  }

  internal fun replaceItem(item: Any, metrics: M): Zipper<M, D, Acc> =
    Zipper(metricsOps, splitOps, accOps, up, index, item, metrics, acc, true)

  /**
   * The node here with children [from, to) replaced by [pieces], as a changed zipper.
   */
  internal fun splice(from: Int, to: Int, pieces: List<Pair<Any, M>>): Zipper<M, D, Acc> {
    val node = node()
    val children = node.children.toMutableList()
    val metrics = node.metrics.toMutableList()
    children.subList(from, to).clear()
    metrics.subList(from, to).clear()
    children.addAll(from, pieces.map { it.first })
    metrics.addAll(from, pieces.map { it.second })
    return replaceItem(Node(children.toTypedArray(), metrics.toArrayOf(node.metrics)), metricsOps.rf(metrics))
  }

  /**
   * The enclosing node with this item put back as the rebuilt tree wants it: a node left empty
   * drops, a node past splitThreshold() splits, and a leaf datum that underflows merges with the
   * datum after it (before it, for the last), then splits if it overflows.
   */
  private fun restructuredParent(up: Zipper<M, D, Acc>): Zipper<M, D, Acc> {
    val item = item
    if (item is Node<*>) {
      @Suppress("UNCHECKED_CAST")
      val node = item as Node<M>
      val pieces = when {
        node.children.isEmpty() -> emptyList()
        node.children.size > splitOps.splitThreshold() -> RopeImpl.splitNode(node, splitOps.splitThreshold(), metricsOps)
        else -> listOf(item to metrics)
      }
      return up.splice(index, index + 1, pieces)
    }
    val siblings = up.node().children
    @Suppress("UNCHECKED_CAST")
    var data = item as D
    var from = index
    var to = index + 1
    if (splitOps.isLeafUnderflown(data) && siblings.size > 1) {
      @Suppress("UNCHECKED_CAST")
      if (to < siblings.size) {
        data = splitOps.mergeLeaves(data, siblings[to++] as D)
      } else {
        data = splitOps.mergeLeaves(siblings[--from] as D, data)
      }
    }
    val pieces = if (splitOps.isLeafOverflown(data)) splitOps.splitLeaf(data) else listOf(data)
    return up.splice(from, to, pieces.map { (it as Any) to metricsOps.calculateMetrics(it) })
  }

  /**
   * Whether a leaf datum follows this one. The changes that [parent] applies keep each node's
   * child count, so the nodes as they were tell.
   */
  fun hasNextLeaf(): Boolean {
    var z = this
    while (true) {
      val up = z.up ?: return false
      if (z.index + 1 < up.node().children.size) return true
      z = up
    }
  }

  /**
   * Applies all changes up to the root and gives the new tree.
   */
  fun root(): Tree<M, D> {
    var z = this
    while (true) {
      val up = z.up ?: break
      z = if (z.changed) z.restructuredParent(up) else up
    }
    @Suppress("UNCHECKED_CAST")
    return RopeImpl.growTree(TreeNode(z.item as Node<M>, metricsOps, splitOps))
  }
}

@Suppress("UNCHECKED_CAST")
fun <M, D, Acc> Zipper<M, D, Acc>.node(): Node<M> = item as Node<M>

/**
 * The leaf datum here.
 */
@Suppress("UNCHECKED_CAST")
fun <M, D, Acc> Zipper<M, D, Acc>.data(): D = item as D

/**
 * The first leaf datum at or under here; a node with no children stays.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.downToLeaf(): Zipper<M, D, Acc> {
  var z = this
  while (z.isNode && z.node().children.isNotEmpty()) z = z.down(0)
  return z
}

/**
 * The last leaf datum at or under here; a node with no children stays.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.downToLastLeaf(): Zipper<M, D, Acc> {
  var z = this
  while (z.isNode && z.node().children.isNotEmpty()) z = z.downToLast()
  return z
}

/**
 * Puts [item], a Node or a leaf datum, with its [metrics] in place of what is here.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.replace(item: Any, metrics: M): Zipper<M, D, Acc> = replaceItem(item, metrics)

/**
 * Removes what is here, and gives the zipper of the enclosing node.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.remove(): Zipper<M, D, Acc> =
  requireNotNull(parent) { "the root can't be removed" }.splice(index, index + 1, emptyList())

/**
 * The next leaf datum after this one, or null at the last.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.nextLeaf(): Zipper<M, D, Acc>? {
  var z = this
  while (true) {
    val parent = z.parent ?: return null
    if (z.index + 1 < parent.node().children.size) return parent.down(z.index + 1).downToLeaf()
    z = parent
  }
}

/**
 * Descends from here to a leaf datum: at each node, into the first child that [stepOver] doesn't
 * step over. Given the node's zipper, a child index and the acc at that child, [stepOver] gives
 * the acc past the child, or null to descend into it. Null when every child is stepped over.
 */
private inline fun <M, D, Acc> Zipper<M, D, Acc>.descend(
  stepOver: (Zipper<M, D, Acc>, Int, Acc) -> Acc?
): Zipper<M, D, Acc>? {
  var z = this
  while (z.isNode) {
    val size = z.node().children.size
    var acc = z.acc
    var i = 0
    while (true) {
      if (i == size) return null
      acc = stepOver(z, i, acc) ?: break
      i++
    }
    z = z.child(i, acc)
  }
  return z
}

/**
 * Descends to the leaf datum where [target] lies in the Long component [kind] of the metrics:
 * into the child where the component of acc plus the child's own first passes [target], and, among
 * leaf data, to the first that [ScanOps.scanLocally] doesn't step over. Null when the target is at
 * or past the end.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.goToOrNull(
  target: Long,
  kind: LongOffsetKind,
  metricsOps: MetricsOps<D, M>,
  scanOps: ScanOps<Acc, D>
): Zipper<M, D, Acc>? = descend { z, i, acc ->
  val node = z.node()
  val child = node.children[i]
  if (child is Node<*>) {
    val end = scanOps.longComponent(acc, kind.value) + metricsOps.longComponents(node.metrics[i])[kind.value]
    if (end > target) null else z.accAfter(i, acc)
  } else {
    @Suppress("UNCHECKED_CAST")
    scanOps.scanLocally(acc, acc, child as D, kind.value, target).takeIf { it != acc }
  }
}

/**
 * Descends by node metrics to the first leaf datum at whose end the acc [passes]; null when none
 * does.
 */
fun <M, D, Acc> Zipper<M, D, Acc>.scanToLeaf(passes: (Acc) -> Boolean): Zipper<M, D, Acc>? =
  descend { z, i, acc -> z.accAfter(i, acc).takeUnless(passes) }
