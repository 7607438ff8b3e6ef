/*
 * Checks the diff package on small texts whose offsets can be counted by hand: ijDiff fragments,
 * LowLevelDiff with a comparator, computeDiffEdit replayed through applyOp, queryRight and
 * fragment merging, InlineDiff folding deletes into inserts, parseConflicts, and FileText lines,
 * markup and content.
 */
package dravizo.diff

import dravizo.diff.DiffType.*
import dravizo.diff.FileDiffBuilder.InlineDiffFragment
import dravizo.diff.FileDiffBuilder.LinesRange
import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.text.TextImpl
import dravizo.text.TextRange
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

internal fun r(s: Int, e: Int) = TextRange(s.toLong(), e.toLong())

/**
 * Fragments are MODIFIED unless a type is given, and words hold ranges within each side's line.
 */
internal fun frag(ls: Int, lc: Int, rs: Int, rc: Int, type: SideBySideDiffFragmentType = SideBySideDiffFragmentType.MODIFIED, words: List<InlineDiffFragment>? = null) =
    SideBySideDiffFragment(ls, lc, rs, rc, type, words)

internal fun spans(fs: List<SideBySideDiffFragment>) = fs.map { listOf(it.leftStartLine, it.leftLineCount, it.rightStartLine, it.rightLineCount) }

/** Applies [op] to [text]: Retain copies, Replace checks and skips its delete and appends its insert. */
internal fun applyOp(op: Operation, text: String): String {
    val out = StringBuilder()
    var pos = 0
    for (o in op.ops) when (o) {
        is Op.Retain -> { out.append(text, pos, pos + o.len.toInt()); pos += o.len.toInt() }
        is Op.Replace -> { assertEquals(o.delete, text.substring(pos, pos + o.delete.length)); pos += o.delete.length; out.append(o.insert) }
    }
    // pos counts chars of the text before the edit, so an operation that stops short of its end
    // fails here.
    assertEquals(text.length, pos, "the operation walks the whole text")
    return out.toString()
}

class DiffJobsTest {
    @Test
    fun ijDiffGivesLineSpansAndWordRanges() {
        val d = ijDiff(TextImpl("a\nfoo bar\nb\ngone\nc"), TextImpl("new\na\nfoo bazz\nb\nc"))
        assertEquals(listOf(listOf(0, 0, 0, 1), listOf(1, 1, 2, 1), listOf(3, 1, 4, 0)), spans(d.fragments))
        val changed = d.fragments[1]
        assertEquals(listOf(InlineDiffFragment(r(4, 7), r(4, 8))), changed.wordDiff)
        assertEquals(listOf(r(10, 14)), changed.addedRanges)
        assertEquals(listOf(r(6, 9)), changed.deletedRanges)
        assertNull(d.fragments[0].wordDiff)
        // With true as the third argument, lines that differ only in whitespace give no fragment.
        assertTrue(ijDiff(TextImpl("a\n  b"), TextImpl("a\n\tb"), true).fragments.isEmpty())
    }

    @Test
    fun lowLevelDiffWithEqualityAndComparator() {
        val a = listOf("x", "B", "c")
        val b = listOf("x", "b", "y", "c")
        val plain = LowLevelDiff.build(a, b).single()
        assertEquals(listOf(LinesRange(1, 1), LinesRange(1, 2)), listOf(plain.a, plain.b))
        val ignoreCase = object : LowLevelDiff.Comparator<String> {
            override fun compare(a: String, b: String) = a.equals(b, ignoreCase = true)
            override fun hash(a: String) = a.lowercase().hashCode()
        }
        val insert = LowLevelDiff.build(a, b, ignoreCase).single()
        assertEquals(listOf(LinesRange(2, 0), LinesRange(2, 1)), listOf(insert.a, insert.b))
    }

    @Test
    fun computeDiffEditTurnsLeftIntoRight() {
        val kdoc = computeDiffEdit(TextImpl("a\nb"), TextImpl("a\nc"), listOf(frag(1, 1, 1, 1)))
        assertEquals(listOf(Op.Retain(2), Op.Replace("b", "c")), kdoc.ops)
        val left = TextImpl("a\nb")
        val right = TextImpl("a\nb\nc")
        val op = computeDiffEdit(left, right, ijDiff(left, right).fragments)
        assertEquals("a\nb\nc", applyOp(op, "a\nb"))
    }

    @Test
    fun queryRightJoinsAndTypesChanges() {
        // Left lines a, b, "c d", e, f; right lines A, "c x", n, e.
        val fs = listOf(
            frag(0, 1, 0, 1), frag(1, 1, 1, 0), // a->A then b deleted: contiguous, joined
            frag(2, 1, 1, 1, words = listOf(InlineDiffFragment(r(2, 3), r(2, 3)))),
            frag(3, 0, 2, 1), frag(4, 1, 4, 0)
        )
        val diff = SideBySideDiff(fs, FileText("a\nb\nc d\ne\nf").toFileContent(), FileText("A\nc x\nn\ne").toFileContent())
        // The first two fragments touch on both sides and join into left 0..4, right 0..2,
        // separators included. Word range 2..3 maps to 4+2 = 6 on 'c d' and to 2+2 = 4 on 'c x'.
        // Inserts and deletes are empty on the other side.
        assertEquals(listOf(
            DiffChange(r(0, 4), r(0, 2), MODIFIED), DiffChange(r(6, 7), r(4, 5), MODIFIED),
            DiffChange(r(8, 8), r(6, 8), ADDED), DiffChange(r(10, 11), r(9, 9), DELETED)
        ), diff.queryRight(0, 4))
        assertEquals(3, fs.findDiffFragmentByRightLine(2))
        assertEquals(4, fs.findDiffFragmentByRightLine(3)) // right line 3 lies between fragments
        assertEquals(listOf(DiffChange(r(10, 11), r(9, 9), DELETED)), diff.queryRight(3, 4))
    }

    @Test
    fun mergeSuccessiveFragmentsJoinsOnlyTouchingModified() {
        val u = SideBySideDiffFragmentType.UNCHANGED
        val fs = listOf(frag(0, 1, 0, 1), frag(1, 1, 1, 2), frag(3, 1, 3, 1), frag(4, 1, 5, 1), frag(5, 1, 6, 1, u), frag(6, 1, 7, 1))
        // (0,1,0,1) and (1,1,1,2) meet on both sides and become (0,2,0,3). (4,1,5,1) touches its
        // neighbour only on the left, and the UNCHANGED fragment never joins.
        assertEquals(
            listOf(listOf(0, 2, 0, 3), listOf(3, 1, 3, 1), listOf(4, 1, 5, 1), listOf(5, 1, 6, 1), listOf(6, 1, 7, 1)),
            spans(fs.mergeSuccessiveFragments())
        )
        assertTrue(emptyList<SideBySideDiffFragment>().mergeSuccessiveFragments().isEmpty())
    }

    @Test
    fun inlineDiffMergesDeletesWithInserts() {
        // "bar" deleted then "baz" inserted (touching), "qux" inserted far off.
        val a = InlineDiffLine("foo barbaz then qux!", MODIFIED, 1, 1, 0, 0, null, deletes = listOf(r(4, 7)), inserts = listOf(r(7, 10), r(16, 19)))
        val b = InlineDiffLine("abcdefghij", MODIFIED, 2, 2, 0, 0, null, deletes = listOf(r(1, 2)), inserts = listOf(r(8, 9)))
        val ctx = InlineDiffLine("ctx", null, null, 7, 0, 0, null)
        val diff = InlineDiff(listOf(a, b, ctx))
        // Removing deleted 'bar' shortens the text by 3, the touching insert 7..10 becomes
        // modification 4..7, and the far insert 16..19 shifts to 13..16.
        val mergedA = a.copy("foo baz then qux!", inserts = listOf(r(13, 16)), deletes = emptyList(), modifications = listOf(r(4, 7)))
        assertEquals(listOf(mergedA, b.copy(modifications = emptyList()), ctx), diff.mergeDeletesWithInserts().lines)
        // With expandWords, the delete at 1 and the shifted insert at 7 fall in one word, so the
        // whole word 0..9 is modified.
        val mergedB = b.copy("acdefghij", inserts = emptyList(), deletes = emptyList(), modifications = listOf(r(0, 9)))
        assertEquals(listOf(mergedA, mergedB, ctx), diff.mergeDeletesWithInserts(expandWords = true).lines)
        assertFalse(diff.isEmpty())
        assertTrue(InlineDiff(listOf(ctx)).isEmpty())
        assertEquals(7, diff.calcMaxLineNumber())
        assertEquals(0, InlineDiff(emptyList()).calcMaxLineNumber())
    }

    @Test
    fun parseConflictsFindsOursAndTheirs() {
        val text = "x\n=======\n>>>>>>> s\n" + // end marker with no start
            "<<<<<<< o\na\n=======\nb\n>>>>>>> t\n" +
            "<<<<<<< o\na\n||||||| base\nq\n=======\nc\n>>>>>>> t"
        // The end marker that has no start is skipped. ours runs from its start marker at 20 to
        // the end of 'a' at 31, and theirs from 'b' at 40 to the end marker's last char. A base
        // part belongs to neither.
        assertEquals(
            listOf(MergeConflict(r(20, 31), r(40, 51)), MergeConflict(r(52, 63), r(87, 98))),
            parseConflicts(FileText(text))
        )
    }

    @Test
    fun fileTextLinesOffsetsMarkupAndContent() {
        val lf = FileText("ab\ncd\n")
        assertEquals(listOf(r(0, 2), r(3, 5), r(6, 6)), lf.lines.map { it.range })
        assertEquals(LineEnding.LF, lf.lineEnding)
        assertEquals(listOf(r(0, 1), r(3, 4)), FileText("a\r\nb").lines.map { it.range })
        assertEquals(LineEnding.CRLF, FileText("a\r\nb").lineEnding)
        assertNull(FileText("a\nb\r\nc").lineEnding)
        // An offset on a '\n' belongs to its line, and one past the end maps to the last line.
        assertEquals(listOf(0, 0, 1, 1, 2), listOf(0, 2, 3, 5, 99).map { lf.offsetToLine(it) })
        assertEquals(0, FileText("").offsetToLine(0))
        assertEquals("ab\ncd", lf.getText(0, 2).toString())

        val spaced = FileText("x\n a b").lines[1]
        val plain = FileText("ab").lines[0]
        // With true, equality and hashCode ignore whitespace. Plain equality compares text, not
        // position, so 'ab' at offset 2 equals 'ab' at 0.
        assertTrue(spaced.equals(plain, true))
        assertEquals(plain.hashCode(true), spaced.hashCode(true))
        assertNotEquals(plain, spaced)
        assertEquals(plain, FileText("x\nab").lines[1])
        assertFalse(plain.equals(FileText("abc").lines[0], true))

        val markup = FileMarkup(listOf(SyntaxMarkup("kw", r(1, 4)), SyntaxMarkup("str", r(4, 6)), SyntaxMarkup("num", r(7, 10))), emptyList())
        val marked = FileText("ab\ncdefg\nhi\nzz", listOf(SyntaxMarkup("err", r(9, 11))), markup)
        assertEquals(listOf(SyntaxMarkup("kw", r(0, 1)), SyntaxMarkup("str", r(1, 3)), SyntaxMarkup("num", r(4, 5))), marked.lines[1].syntax())
        assertEquals(listOf(SyntaxMarkup("num", r(0, 1)), SyntaxMarkup("err", r(0, 2))), marked.lines[2].syntax())
        assertNull(marked.lines[3].syntax())

        val content = lf.toFileContent()
        assertEquals(LineEnding.LF, content.lineEnding)
        assertEquals(listOf("ab" to 0, "cd" to 3, "" to 6), content.lines.map { it.text to it.offset })
        // Index 3, one past the last line, gives the text's end, 6.
        assertEquals(listOf(0, 3, 6), listOf(0, 1, 3).map { content.lineOffset(it) })
    }
}
