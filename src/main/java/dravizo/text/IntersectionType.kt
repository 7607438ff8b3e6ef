package dravizo.text

import kotlin.math.max
import kotlin.math.min

/**
 * How an edit's span lies against a store's span: Inside it, running past its end (After),
 * starting before it (Before), covering it on both sides (Outside), or not touching it (None).
 */
enum class IntersectionType { None, Inside, Before, After, Outside }

/**
 * `this` is an edit's span [s, e), [other] a store's span [ls, le). An empty edit at either end of
 * the store counts as Inside. The first of the pair is the overlap, empty for None.
 */
fun TextRange.intersect(other: TextRange): Pair<TextRange, IntersectionType> {
  val (s, e) = this
  val (ls, le) = other
  val type = when {
    ls <= s && e <= le -> IntersectionType.Inside
    ls <= s && s < le && e > le -> IntersectionType.After
    s < ls && ls < e && e <= le -> IntersectionType.Before
    s < ls && e > le -> IntersectionType.Outside
    else -> IntersectionType.None
  }
  val overlap = if (type == IntersectionType.None) TextRange(s, s) else TextRange(max(s, ls), min(e, le))
  return overlap to type
}
