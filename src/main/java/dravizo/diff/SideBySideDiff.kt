/*
 * Holds both files' contents with the fragments aligning them, plus optional branch names.
 */
package dravizo.diff

data class SideBySideDiff(
    val fragments: List<SideBySideDiffFragment>,
    val left: FileContent,
    val right: FileContent,
    val hasFilteredFragments: Boolean = false,
    val leftBranch: String? = null,
    val rightBranch: String? = null,
) : FileContentDiff()
