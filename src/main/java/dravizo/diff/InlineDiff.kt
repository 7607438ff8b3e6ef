/*
 * Holds the lines of an inline diff, with an optional line-ending difference and branch names.
 */
package dravizo.diff

data class InlineDiff(
    override val lines: List<InlineDiffLine>,
    val hasFilteredFragments: Boolean = false,
    val lineEndingDiff: LineEndingDiff? = null,
    val sourceBranch: String? = null,
    val targetBranch: String? = null
) : FileContentDiff(), TextLinesProvider
