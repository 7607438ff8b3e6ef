/*
 * Pairs an added count with a deleted count; it holds no logic.
 */
package dravizo.diff

data class GitDiffSize(
  val added: Int,
  val deleted: Int
)
