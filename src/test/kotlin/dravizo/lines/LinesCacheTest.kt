/*
 * Checks LinesCache building and lookup: each line gets a text range, a top and height in line
 * units, and a width, with chars 6 wide as the expected values show, inlays 10 per char of their
 * text, interlines adding height, and soft wraps at a fixed width. Lookups find a line by offset,
 * by height or by index.
 */
package dravizo.lines

import dravizo.intervals.Interval
import dravizo.intervals.IntervalsQuery
import dravizo.lines.LinesCache.FixedWidthSoftWrapBuilder
import dravizo.text.TextImpl
import dravizo.text.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class LinesCacheTest {
    private fun h(v: Long) = LineBasedHeight(v)

    private fun <T> q(vararg iv: Interval<Int, T>) = object : IntervalsQuery<Int, T> {
        // Both ends are inclusive, so an interval touching the queried range at a single offset is
        // returned.
        override fun query(from: Long, to: Long) = iv.asSequence().filter { it.start <= to && it.end >= from }
    }

    private fun il(start: Long, end: Long, height: Long) = Interval(0, start, end, Interline(h(height)))

    private fun cache(
        text: String,
        width: Float = Float.POSITIVE_INFINITY,
        inlays: IntervalsQuery<*, Inlay> = q(),
        interlines: IntervalsQuery<*, Interline> = q()
    ) = LinesCache.fromText(TextImpl(text), inlays, interlines, { it.text.length * 10f }, FixedWidthSoftWrapBuilder(width))

    private fun LinesCache.dump() = lines(0).joinToString { "${it.range.start}-${it.range.end}:${it.width.toInt()}" }

    private fun LinesCache.heights() = lines(0).map { it.height.value }.toList()

    @Test
    fun buildsCountHeightAndWidth() {
        val c = LinesCache.fromText(TextImpl("ab\ncd\n\nxyz"), softWrapBuilder = FixedWidthSoftWrapBuilder())
        assertEquals(4L, c.linesCount())
        assertEquals(h(4), c.linesHeight())
        assertEquals(18f, c.preferredWidth())
    }

    @Test
    fun wrapsBeforeTheCharThatReachesTheWidth() {
        // Two chars make 12; a third would reach the width 18, so each row holds two.
        assertEquals("0-2:12, 2-4:12, 4-6:12, 6-8:12", cache("abcdefgh", 18f).dump())
    }

    @Test
    fun wrapCutsAtLastBreakWhenAnInlayOverflows() {
        // "ab " is 18 wide; 'c' makes 24 and the 10-wide inlay at 4 then makes 34, past 30, so the
        // row ends at the space, and "cd" plus the inlay makes 22.
        assertEquals("0-3:18, 3-5:22", cache("ab cd", 30f, inlays = q(Interval(0, 4L, 4L, Inlay("x")))).dump())
    }

    @Test
    fun inlayAddsItsWidthToItsLine() {
        // 38 is "ab\n" at 3 times 6 plus "xx" at 2 times 10.
        assertEquals("0-3:38, 3-5:12", cache("ab\ncd", inlays = q(Interval(0, 1L, 1L, Inlay("xx")))).dump())
    }

    @Test
    fun interlineAtLineStartAddsItsHeight() {
        assertEquals(listOf(1L, 3L, 1L, 1L), cache("ab\ncd\n\nxyz", interlines = q(il(3, 3, 2))).heights())
        assertThrows(IllegalArgumentException::class.java) { cache("ab\ncd", interlines = q(il(3, 3, 0))) }
    }

    @Test
    fun interlineEndingAtLineEndAddsItsHeight() {
        // Below the '\n' of a line, below the end of the last line; one mid-line is left out.
        assertEquals(listOf(3L, 4L), cache("ab\ncd", interlines = q(il(1, 2, 2), il(4, 5, 3), il(1, 1, 0))).heights())
    }

    @Test
    fun interlineAtSoftWrapCountsOnce() {
        // Offset 2 ends the row "ab" and starts "cd"; the 2 is added to the second row only.
        assertEquals(listOf(1L, 3L), cache("abcd", 18f, interlines = q(il(2, 2, 2))).heights())
    }

    @Test
    fun textEndingInNewlineHasEmptyLastLine() {
        val c = cache("ab\n")
        assertEquals(2L, c.linesCount())
        // The empty last line sits at 3..3 with width 0.
        assertEquals(Line(1, TextRange(3, 3), h(1), h(1), 0f), c.line(3L))
    }

    @Test
    fun findsLines() {
        val c = cache("ab\ncd\n\nxyz")
        val l1 = Line(1, TextRange(3, 6), h(1), h(1), 18f)
        val l2 = Line(2, TextRange(6, 7), h(2), h(1), 6f)
        val l3 = Line(3, TextRange(7, 10), h(3), h(1), 18f)
        assertEquals(l1, c.line(4L))
        assertEquals(l1, c.line(3L))
        assertEquals(l3, c.line(10L))
        assertEquals(l2, c.line(h(2)))
        // A height past the bottom gives the last line.
        assertEquals(l3, c.line(h(99)))
        assertEquals(l2, c.nth(2))
        // Index 4 equals the line count and is rejected.
        assertThrows(IllegalArgumentException::class.java) { c.nth(4) }
        assertEquals(listOf(l1, l2, l3), c.lines(4).toList())
    }

    @Test
    fun findsLinesAcrossRopeNodes() {
        // 1500 lines make three levels of at most 32 children; every third line has 2 extra height.
        val frags = TextImpl((0 until 1500).joinToString("\n") { "x".repeat(it % 5) }).lines(withSeparators = true)
        val starts = frags.filterIndexed { i, _ -> i % 3 == 0 }.map { il(it.fromChar, it.fromChar, 2) }
        val c = cache(frags.joinToString("") { it.toString() }, interlines = q(*starts.toTypedArray()))
        var top = 0L
        val expected = frags.mapIndexed { i, f ->
            val height = if (i % 3 == 0) 3L else 1L
            Line(i.toLong(), TextRange(f.fromChar, f.toChar), h(top), h(height), (f.toChar - f.fromChar) * 6f)
                .also { top += height }
        }
        for (l in expected) {
            assertEquals(l, c.nth(l.index))
            assertEquals(l, c.line(l.range.start))
            // The last height unit of a line, top plus height minus 1, still maps to that line.
            assertEquals(l, c.line(h(l.top.value + l.height.value - 1)))
        }
        assertEquals(expected.drop(700), c.lines(expected[700].range.end - 1).toList())
    }

    @Test
    fun offsetOfWidthPicksTheCloserCharBoundary() {
        // Fragment "ab" at [2, 4): an inlay of 4 and 'a' bring lineWidth to 10 before the 6-wide 'b';
        // the inlay at 0 lies before the fragment and is skipped.
        val f = TextImpl("x\nab").lines()[1]
        val inlays = listOf(0L to 100f, 2L to 4f)
        val b = FixedWidthSoftWrapBuilder()
        assertEquals(3L to 10f, LinesCache.offsetOfWidth(f, 12f, b, inlays))
        // 14 is closer to 16 than to 10, so the boundary after 'b' wins; 99 stops at the fragment
        // end.
        assertEquals(4L to 16f, LinesCache.offsetOfWidth(f, 14f, b, inlays))
        assertEquals(4L to 16f, LinesCache.offsetOfWidth(f, 99f, b, inlays))
    }
}
