package dravizo.operation

/**
 * One step of an edit: keep chars, or replace some with others.
 */
sealed class Op {
  /**
   * The chars this step covers in the text before the edit.
   */
  abstract val lenBefore: Long

  data class Retain(val len: Long) : Op() {
    override val lenBefore: Long
      get() = len
  }

  data class Replace(val delete: String, val insert: String) : Op() {
    override val lenBefore: Long
      get() = delete.length.toLong()
  }
}

/**
 * An edit as a walk over the whole text before it.
 */
data class Operation(val ops: List<Op>) {
  companion object {
    fun empty(): Operation = Operation(emptyList())
  }
}

/**
 * Merges neighbouring Retains and neighbouring Replaces, and drops Retain(0) and Replace("", "").
 */
fun Operation.normalizeSoft(): Operation {
  val result = ArrayList<Op>()
  for (op in ops) {
    val last = result.lastOrNull()
    when {
      op is Op.Retain && op.len == 0L -> {}
      op is Op.Replace && op.delete.isEmpty() && op.insert.isEmpty() -> {}
      op is Op.Retain && last is Op.Retain -> result[result.lastIndex] = Op.Retain(last.len + op.len)
      op is Op.Replace && last is Op.Replace ->
        result[result.lastIndex] = Op.Replace(last.delete + op.delete, last.insert + op.insert)
      else -> result.add(op)
    }
  }
  return Operation(result)
}
