/*
 * Checks the diff helpers against exact expected values: building, converting and subtracting
 * ranges, the argument guards, joining a modified line's nearby deletes and inserts into one
 * modification, and turning side-by-side fragments into an Operation that rewrites the left text
 * into the right.
 */
package dravizo.diff

import dravizo.diff.DiffType.*
import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.text.TextImpl
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DiffRulesTest {
    @Test
    fun subtractAllSortsAndSkipsOverlaps() {
        // Sorted, the cut-outs are (0,3), (5,7), (6,8), (9,12): the first moves the start to 3,
        // (5,7) leaves (3,5), the overlapping (6,8) only moves on to 8, and (9,12) leaves (8,9).
        assertEquals(listOf(r(3, 5), r(8, 9)), r(2, 10).subtractAll(listOf(r(5, 7), r(0, 3), r(6, 8), r(9, 12))))
    }

    @Test
    fun rangeOfStartLengthAndIntRange() {
        assertEquals(r(2, 5), rangeOf(2, 3))
        assertEquals(r(2, 5), (2..5).toTextRange())
        assertEquals(2..5, r(2, 5).toRange())
    }

    @Test
    fun guardsRejectBadInput() {
        val bad = IllegalArgumentException::class.java
        assertThrows(bad) { rangeOf(-1, 1) }
        assertThrows(bad) { rangeOf(0, -1) }
        assertThrows(bad) { rangeBetween(-1, 0) }
        assertThrows(bad) { rangeBetween(2, 1) }
        assertThrows(bad) { rangeBetween(-1L, 0L) }
        assertThrows(bad) { rangeBetween(2L, 1L) }
        // A fragment that starts past the last line must have no lines.
        assertThrows(bad) { computeDiffEdit(TextImpl("a"), TextImpl("a\nb"), listOf(frag(1, 1, 1, 1))) }
        // A MODIFIED line needs at least one insert or delete.
        assertThrows(bad) { InlineDiff(listOf(InlineDiffLine("x", MODIFIED, 1, 1, 0, 0, null))).mergeDeletesWithInserts() }
        assertEquals(0, FileContent.emptyText.lineOffset(0))
        assertThrows(IllegalStateException::class.java) { FileContent.emptyText.lineOffset(1) }
    }

    @Test
    fun changesUpToThreeCharsApartJoinOneChunk() {
        val line = InlineDiffLine("abcde123xy", MODIFIED, 1, 1, 0, 0, null)
        fun merge(l: InlineDiffLine) = InlineDiff(listOf(l)).mergeDeletesWithInserts().lines.single()
        // The three chars "123" between the delete at 0..5 and the insert at 8..10 join both into
        // one modification; "abcde" leaves the text and the modification covers all of "123xy".
        val gap3 = line.copy(deletes = listOf(r(0, 5)), inserts = listOf(r(8, 10)))
        assertEquals(line.copy("123xy", deletes = emptyList(), inserts = emptyList(), modifications = listOf(r(0, 5))), merge(gap3))
        // A four-char gap keeps the delete and the insert apart.
        val gap4 = line.copy(deletes = listOf(r(0, 5)), inserts = listOf(r(9, 10)))
        assertEquals(gap4.copy(modifications = emptyList()), merge(gap4))
        val insertsOnly = line.copy(inserts = listOf(r(0, 5), r(8, 10)))
        assertEquals(insertsOnly.copy(deletes = emptyList(), modifications = emptyList()), merge(insertsOnly))
    }

    @Test
    fun computeDiffEditCrossesSeparatorsAndKeepsUnchanged() {
        val left = "a\nfoo bar\nb\ngone\nc"
        val right = "new\na\nfoo bazz\nb\nc"
        val fs = ijDiff(TextImpl(left), TextImpl(right)).fragments
        // Applying the edit to the left text must give the right one, across an inserted, a
        // changed and a removed line.
        assertEquals(right, applyOp(computeDiffEdit(TextImpl(left), TextImpl(right), fs), left))
        val unchanged = listOf(frag(0, 1, 0, 1, SideBySideDiffFragmentType.UNCHANGED), frag(1, 1, 1, 1))
        // The UNCHANGED fragment yields no Replace: "a\n" stays as Retain(2).
        assertEquals(listOf(Op.Retain(2), Op.Replace("b", "c")), computeDiffEdit(TextImpl("a\nb"), TextImpl("a\nc"), unchanged).ops)
        assertEquals(Operation.empty(), computeDiffEdit(TextImpl("a"), TextImpl("b"), emptyList()))
    }

    @Test
    fun ijDiffWordRangesStayInsideTheChangedLines() {
        // "a b" becomes two empty lines; the line "b" after them is unchanged (offset 4 left, 2 right).
        val f = ijDiff(TextImpl("a b\nb"), TextImpl("\n\nb")).fragments.single()
        assertEquals(listOf(listOf(0, 1, 0, 2)), spans(listOf(f)))
        assertTrue(f.deletedRanges!!.all { it.end <= 4 }, "deleted ${f.deletedRanges}")
        assertTrue(f.addedRanges!!.all { it.end <= 2 }, "added ${f.addedRanges}")
    }

    @Test
    fun offsetToLineMapsCrLfSeparatorToItsLine() {
        // As with LF, a separator's offset belongs to the line it ends.
        assertEquals(0, FileText("a\r\nb\nc").offsetToLine(2))
    }
}
