/*
 * Extension helpers over diff models and TextRange: emptiness checks, per-line cleanup of inline
 * diffs, coalescing of side-by-side fragments, and character-level queries on the right side.
 * mergeDeletesWithInserts takes a MODIFIED line's inserts and deletes in start order and groups
 * those that touch. For groups that mix a deletion with other changes, it cuts the deleted text
 * out of the line and records one modification range, so every later range is shifted left by the
 * characters already cut. queryRight finds the first relevant fragment by binary search, converts
 * fragments to absolute left/right character pairs through FileContent.lineOffset, and joins pairs
 * that abut on both sides into DiffChange values.
 */
package dravizo.diff

import dravizo.text.TextRange

private const val ALGORITHM_THRESHOLD = 1
/**
 * Gap in characters that still counts as touching in touches: [0,5) and [8,10) touch because 8-3
 * is not greater than 5, while [0,5) and [9,10) do not because 6 > 5.
 */
private const val SEGMENT_TOUCH_TOLERANCE = 3

/**
 * Serves only as a holder for the two nested value types and has no state or behaviour of its own.
 */
object FileDiffBuilder {
    /**
     * A span of whole lines: the first line and how many follow.
     */
    data class LinesRange(val startLine: Int, val lineCount: Int)

    /**
     * A word change: the range in the old text and the range that replaces it in the new.
     */
    data class InlineDiffFragment(val oldRange: TextRange, val newRange: TextRange)
}

fun GitDiffSize.isEmpty(): Boolean = added == 0 && deleted == 0

/**
 * True when no line carries inserts, deletes or a type, which includes a diff with no lines at
 * all.
 */
fun InlineDiff.isEmpty() = lines.all {
    it.inserts.isNullOrEmpty() && it.deletes.isNullOrEmpty() && it.type == null
}

/**
 * Takes the largest old or new line number across all lines, skipping nulls, and gives 0 when
 * there are none.
 */
fun InlineDiff.calcMaxLineNumber(): Int {
    return lines.flatMap {
        listOf(it.oldLineNum, it.newLineNum)
    }.filterNotNull().maxOrNull() ?: 0
}

fun InlineDiff.mergeDeletesWithInserts(expandWords: Boolean = false): InlineDiff {
    return copy(lines = lines.map { mergeDeletesWithInserts(it, expandWords) })
}

/**
 * Only MODIFIED lines are rewritten; the insert and delete ranges are read as offsets into
 * line.text, where deleted text is still present. A MODIFIED line with no inserts or deletes
 * leaves currentChangeRange null and makes the final requireNotNull throw.
 */
private fun mergeDeletesWithInserts(line: InlineDiffLine, expandWords: Boolean): InlineDiffLine {
    if (line.type != DiffType.MODIFIED) { return line }
    val insertChanges = line.inserts.orEmpty().map { it to DiffType.ADDED }
    val deleteChanges = line.deletes.orEmpty().map { it to DiffType.DELETED }
    val allChanges = (insertChanges + deleteChanges).sortedBy { it.first.start }
    // Number of characters removed from newText so far; subtracting it maps an original offset
    // into the current newText.
    var deletedCharCount = 0
    var newText = line.text
    val newInsertions = mutableListOf<TextRange>()
    val newModifications = mutableListOf<TextRange>()
    val newDeletions = mutableListOf<TextRange>()
    var chunkStartIdx = 0
    var currentChangeRange: TextRange? = null

    // Emits one chunk of allChanges and returns how many characters it cut from newText. Example:
    // text "abXYcd" with delete [2,3) and insert [3,4) forms one chunk [2,4); it becomes
    // modification [2,3), newText becomes "abYcd" and 1 is returned.
    fun flushChunk(fromIndex: Int, toIndex: Int, adjustedRange: TextRange): Int {
        require(adjustedRange.start <= allChanges[fromIndex].first.start - deletedCharCount)
        require(adjustedRange.end >= allChanges[toIndex - 1].first.end - deletedCharCount)
        var result = 0
        val changesInQuestion = allChanges.subList(fromIndex, toIndex)
        val deletedRanges = changesInQuestion.filter { it.second == DiffType.DELETED }
        // A lone change, or a chunk with no deletion, is kept as separate inserts and deletes
        // instead of being folded into a modification.
        if (deletedRanges.isNotEmpty() && changesInQuestion.size > 1) {
            newModifications += TextRange(adjustedRange.start, (adjustedRange.end - deletedRanges.sumOf { it.first.length }))
            for ((range, _) in deletedRanges) {
                // Sorted order matters here: each earlier deletion in the chunk has already raised
                // deletedCharCount, which keeps this cut aligned with the shortened text.
                newText = newText.substring(0, range.start.toInt() - deletedCharCount) + newText.substring(range.end.toInt() - deletedCharCount)
                deletedCharCount += range.length.toInt()
                result += range.length.toInt()
            }
        } else {
            for ((range, type) in changesInQuestion) {
                when (type) {
                    DiffType.ADDED -> newInsertions += range.shift(-deletedCharCount)
                    DiffType.DELETED -> newDeletions += range.shift(-deletedCharCount)
                    else -> error("should be no other type here")
                }
            }
        }
        return result
    }
    for (index in allChanges.indices) {
        // Each change is mapped into the current newText before any word expansion, because
        // expandByWord reads characters from newText.
        val change = allChanges[index].first.shift(-deletedCharCount)
        val adjustedRange = if (expandWords) { expandByWord(newText, change) } else { change }
        if (currentChangeRange == null) {
            currentChangeRange = adjustedRange
        } else {
            if (touches(currentChangeRange!!, adjustedRange)) {
                currentChangeRange = currentChangeRange!!.copy(end = adjustedRange.end)
            } else {
                val deletedChars = flushChunk(chunkStartIdx, index, currentChangeRange!!)
                // The flush just shortened newText, so the range computed before it is moved left
                // by the characters removed to start the next chunk.
                currentChangeRange = adjustedRange.shift(-deletedChars)
                chunkStartIdx = index
            }
        }
    }
    // The last open chunk has no later non-touching change to trigger its flush, so it is flushed
    // here.
    flushChunk(chunkStartIdx, allChanges.size, requireNotNull(currentChangeRange))
    return line.copy(
        newText, inserts = newInsertions, deletes = newDeletions, modifications = newModifications
    )
}

/**
 * Widens the range to the enclosing run of Java identifier characters on each side. Example: in
 * "foo.barBaz", [5,7) becomes [4,10), covering "barBaz". It reads text[start] and text[end-1], so
 * it expects a non-empty range inside the text.
 */
private fun expandByWord(text: CharSequence, range: TextRange): TextRange {
    val newStart = if (text[range.start.toInt()].isJavaIdentifierPart()) {
        (range.start - 1L downTo 0L).firstOrNull { !text[it.toInt()].isJavaIdentifierPart() }
            .let { (it ?: -1L) + 1L }
    } else {
        range.start
    }
    val newEnd = if (text[range.end.toInt() - 1].isJavaIdentifierPart()) {
        (range.end until text.length).firstOrNull { !text[it.toInt()].isJavaIdentifierPart() }
            .let { it ?: text.length.toLong() }
    } else {
        range.end
    }
    return TextRange(newStart, newEnd)
}

/**
 * Select the first item, then iterate the others and either add the item or merge with the last added one
 * if both types are MODIFIED and if they are touching
 */
fun List<SideBySideDiffFragment>.mergeSuccessiveFragments(): List<SideBySideDiffFragment> {
    if (isEmpty()) {
        return this
    }
    val result = mutableListOf(first())
    for (i in 1 until size) {
        if (result.last().type == SideBySideDiffFragmentType.MODIFIED &&
                this[i].type == SideBySideDiffFragmentType.MODIFIED &&
                result.last().let { it.leftStartLine + it.leftLineCount } == this[i].leftStartLine &&
                result.last().let { it.rightStartLine + it.rightLineCount } == this[i].rightStartLine
        ) {
            // Two MODIFIED fragments merge only when the second starts exactly where the first
            // ends on both sides, e.g. left 3 with count 2 followed by left 5.
            result[result.size - 1] = merge(result.last(), this[i])
        } else {
            result += this[i]
        }
    }
    return result
}

private fun rangeOf(start: Long, length: Long) = TextRange(start, start + length)
/**
 * Rejects a negative start or length; the private Long overload performs no such check.
 */
fun rangeOf(start: Int, length: Int): TextRange {
    require(start >= 0)
    require(length >= 0)
    return TextRange(start.toLong(), (start + length).toLong())
}
/**
 * The IntRange's last value becomes the end, so 1..3 becomes TextRange(1, 3); toRange maps back
 * the same way.
 */
fun rangeOf(r: IntRange): TextRange = TextRange(r.first.toLong(), r.last.toLong())
fun IntRange.toTextRange(): TextRange = rangeOf(this)
fun TextRange.toRange(): IntRange = IntRange(start.toInt(), end.toInt())

fun TextRange.intersectsStrict(other: TextRange): Boolean {
    // Ranges that only share a boundary, such as [0,5) and [5,8), do not count as intersecting.
    return maxOf(start, other.start) < minOf(end, other.end)
}

fun TextRange.shift(delta: Int): TextRange = TextRange(start + delta, end + delta)
fun TextRange.shift(delta: Long): TextRange = TextRange(start + delta, end + delta)

/**
 * Moves both ends inward by delta; a negative delta widens the range.
 */
fun TextRange.shrinkEach(delta: Int): TextRange = TextRange(start + delta, end - delta)

/**
 * Coerces a range within target boundary range.
 */
fun TextRange.coerce(limits: TextRange) = TextRange(maxOf(start, limits.start), minOf(end, limits.end))
operator fun TextRange.contains(other: TextRange): Boolean = start <= other.start && end >= other.end
/**
 * The end offset itself is outside the range.
 */
fun TextRange.contains(offset: Int) = start <= offset && offset < end
fun TextRange.contains(offset: Long) = start <= offset && offset < end
fun TextRange.isEmpty() = length <= 0
fun TextRange.isNotEmpty() = length > 0

/**
 * Start must be <= end
 */
fun rangeBetween(start: Int, end: Int): TextRange {
    require(start >= 0)
    require(end >= start)
    return TextRange(start.toLong(), end.toLong())
}

/**
 * Start must be <= end
 */
fun rangeBetween(start: Long, end: Long): TextRange {
    require(start >= 0)
    require(end >= start)
    return TextRange(start, end)
}

/**
 * Collects the gaps of this range not covered by any of the given ranges, visiting them in start
 * order. Example: [0,10) minus [2,4), [3,6) and [8,12) gives [0,2) and [6,8).
 */
fun TextRange.subtractAll(ranges: Collection<TextRange>): List<TextRange> {
    val result = ArrayList<TextRange>()
    var pos = start.toInt()
    for (range in ranges.sortedBy { it.start }) {
        tryAddToResult(result, pos, minOf(range.start.toInt(), end.toInt()))
        // Keeping the maximum stops an overlapped or nested range from moving pos backwards.
        pos = maxOf(range.end.toInt(), pos)
    }
    tryAddToResult(result, pos, end.toInt())
    return result
}
private fun tryAddToResult(result: ArrayList<TextRange>, start: Int, end: Int) {
    if (start < end) {
        result += TextRange(start.toLong(), end.toLong())
    }
}

inline fun <T> ifTrue(condition: Boolean, exec: () -> T): T? {
    return if (condition) { exec() } else { null }
}

/**
 * Index 0 gives 0 even when there are no lines, and index lines.size gives the end of the last
 * line's text, so a span of lines can be measured as lineOffset(start + count) minus
 * lineOffset(start).
 */
fun FileContent.lineOffset(index: Int): Int {
    return when (index) {
        0 -> 0
        in lines.indices -> lines[index].offset
        lines.size -> lines.last().let { it.offset + it.text.length }
        else -> error("invalid line index: $index")
    }
}

/**
 * Gathers fragments from the one containing fromLine, or the first after it, up to the last that
 * starts at or before toLine, and returns their character-level changes in absolute offsets.
 */
fun SideBySideDiff.queryRight(fromLine: Int, toLine: Int): List<DiffChange> {
    val startIndex = fragments.findDiffFragmentByRightLine(fromLine)
    val result = mutableListOf<DiffChange>()
    val taken = buildList {
        for (fragment in fragments.subList(startIndex, fragments.size)) {
            if (fragment.rightStartLine > toLine) { break }
            add(fragment)
        }
    }
    val changes = buildList {
        taken.forEach { fragment ->
            val leftStart = left.lineOffset(fragment.leftStartLine)
            val rightStart = right.lineOffset(fragment.rightStartLine)
            // Word-diff ranges are relative to the fragment's first line and are shifted by its
            // offset; without a word diff, the whole span of lines on each side is used.
            val list: List<Pair<TextRange, TextRange>> =
                fragment.wordDiff?.map {
                    it.oldRange.shift(leftStart) to it.newRange.shift(rightStart)
                } ?: listOf(
                    TextRange(leftStart.toLong(), left.lineOffset(fragment.leftStartLine + fragment.leftLineCount).toLong())
                            to TextRange(rightStart.toLong(), right.lineOffset(fragment.rightStartLine + fragment.rightLineCount).toLong())
                )
            addAll(list)
        }
    }
    // A value of -1 means no group of abutting pairs is open.
    var currentDeletionStart = -1L
    var currentInsertionStart = -1L
    changes.indices.forEach { changeIndex ->
        if (currentDeletionStart == -1L) {
            currentDeletionStart = changes[changeIndex].first.start
            currentInsertionStart = changes[changeIndex].second.start
        }
        // A group closes at the last pair or when the next pair does not continue it on both
        // sides. Example: [10,12)->[20,20) followed by [12,15)->[20,23) joins into one MODIFIED
        // change [10,15)->[20,23).
        if (changeIndex >= changes.size - 1 ||
            changes[changeIndex].first.end != changes[changeIndex + 1].first.start ||
            changes[changeIndex].second.end != changes[changeIndex + 1].second.start) {

            val leftRange = TextRange(currentDeletionStart, changes[changeIndex].first.end)
            val rightRange = TextRange(currentInsertionStart, changes[changeIndex].second.end)
            val type = when {
                leftRange.isEmpty() -> DiffType.ADDED
                rightRange.isEmpty() -> DiffType.DELETED
                else -> DiffType.MODIFIED
            }
            result += DiffChange(
                leftRange,
                rightRange,
                type
            )
            currentDeletionStart = -1L
            currentInsertionStart = -1L
        }
    }
    return result
}

/**
 * Find exact fragment where position falls. If no exact, returns (-insertion point - 1)
 */
fun List<SideBySideDiffFragment>.findExactDiffFragmentByRightLine(lineNumber: Int): Int {
    // The comparator assumes fragments are sorted by rightStartLine; matching the start line
    // explicitly lets a fragment with zero right lines still be found.
    return binarySearch {
        if (lineNumber == it.rightStartLine || lineNumber >= it.rightStartLine && lineNumber < it.rightStartLine + it.rightLineCount) {
            0
        } else if (lineNumber < it.rightStartLine) {
            1
        } else {
            -1
        }
    }
}

fun List<SideBySideDiffFragment>.findDiffFragmentByRightLine(lineNumber: Int): Int {
    val index = findExactDiffFragmentByRightLine(lineNumber)
    // Converts a miss into the insertion point, which is the index of the first fragment starting
    // after the line and may equal the list size.
    return if (index >= 0) index else -index - 1
}

private fun touches(range: TextRange, other: TextRange): Boolean {
    return !(maxOf(range.start, other.start) - SEGMENT_TOUCH_TOLERANCE > minOf(range.end, other.end))
}

/**
 * Only line positions, summed counts and the MODIFIED type are passed to the new fragment, and
 * nothing else from either input.
 */
private fun merge(first: SideBySideDiffFragment, second: SideBySideDiffFragment): SideBySideDiffFragment {
    return SideBySideDiffFragment(
        first.leftStartLine, first.leftLineCount + second.leftLineCount,
        first.rightStartLine, first.rightLineCount + second.rightLineCount,
        type = SideBySideDiffFragmentType.MODIFIED
    )
}
