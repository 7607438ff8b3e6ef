/*
 * Pairs the left and right ranges of one change; leftType always mirrors rightType.
 */
package dravizo.diff

import dravizo.text.TextRange

data class DiffChange(
    val leftRange: TextRange,
    val rightRange: TextRange,
    val rightType: DiffType,
    val spaceOnly: Boolean = false
) {
    val leftType: DiffType = rightType
}
