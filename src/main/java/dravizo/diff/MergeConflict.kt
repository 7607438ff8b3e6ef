/*
 * Pairs our side's and their side's text ranges for one merge conflict.
 */
package dravizo.diff

import dravizo.text.TextRange

data class MergeConflict(val ours: TextRange, val theirs: TextRange)
