/*
 * Records a file's line-ending style before and after a change.
 */
package dravizo.diff

data class LineEndingDiff(val old: LineEnding, val new: LineEnding)
