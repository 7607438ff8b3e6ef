package dravizo.diff

/**
 * What a change did to its text.
 */
enum class DiffType { ADDED, DELETED, MODIFIED }

/**
 * Whether a side-by-side fragment changed its lines.
 */
enum class SideBySideDiffFragmentType { UNCHANGED, MODIFIED }
