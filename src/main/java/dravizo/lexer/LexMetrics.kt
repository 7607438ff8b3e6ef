package dravizo.lexer

/**
 * Counts over a run of chunks: chunks with a restartable state, lexemes, chunks, chars, and
 * chunks with an adjusted lexeme.
 */
data class LexMetrics(
    val restartableStatesCount: Int,
    val lexCount: Int,
    val chunkCount: Int,
    val charCount: Int,
    val adjustmentsCount: Int
) {
  companion object {
    val empty = LexMetrics(0, 0, 0, 0, 0)
  }
}
