/*
 * Stores per-line layout metrics for a text (visual line count, character length, height and
 * width) in a rope tree, so a visual line can be found by line index, character offset or vertical
 * position. fromText splits the text at newlines and hands each logical line to a SoftWrapBuilder,
 * which breaks it into visual lines using character and inlay widths. Tree nodes combine child
 * metrics by summing length, height and count and taking the maximum width. Queries walk the tree
 * with a LineZipper that accumulates ZipperLineMetrics. CountOffsetKind, LengthOffsetKind and
 * HeightOffsetKind index the three long components, in the order that longComponents returns them.
 */
package dravizo.lines

import dravizo.intervals.Intervals
import dravizo.intervals.IntervalsQuery
import dravizo.rope.AccOps
import dravizo.rope.LongOffsetKind
import dravizo.rope.MetricsOps
import dravizo.rope.RopeImpl
import dravizo.rope.ScanOps
import dravizo.rope.SplitOps
import dravizo.rope.Tree
import dravizo.rope.TreeNode
import dravizo.rope.add
import dravizo.rope.createNode
import dravizo.rope.goToOrNull
import dravizo.rope.zipper
import dravizo.text.Text
import dravizo.text.TextFragment
import dravizo.text.TextImpl
import dravizo.text.TextRange
import kotlin.math.max

/**
 * Immutable snapshot of the line layout; textLength is kept so that line(offset) can clamp
 * out-of-range offsets.
 */
data class LinesCache(
    val rope: Tree<LineMetrics, LineMetrics>,
    val inlayMeasurer: (Inlay) -> Float,
    val textLength: Long,
    val softWrapBuilder: SoftWrapBuilder
) : LinesLayout {

    /**
     * Because rf takes the maximum width, the root width is the width of the widest visual line.
     */
    override fun preferredWidth(): Float {
        return rope.metrics.width
    }

    /**
     * Each leaf stores its LineMetrics directly, so calculateMetrics returns its input, and
     * longComponentsFactor matches the three-element array below.
     */
    object LineOps : MetricsOps<LineMetrics, LineMetrics> {
        override val longComponentsFactor: Int
            get() = 3

        override fun longComponents(metrics: LineMetrics): LongArray {
            // The order count, length, height must agree with offset kinds 0, 1 and 2 and with
            // LineScanOps.longComponent.
            return longArrayOf(metrics.count, metrics.length, metrics.height.value)
        }

        override fun calculateMetrics(data: LineMetrics): LineMetrics {
            return data
        }

        override fun emptyMetrics(): LineMetrics {
            return LineMetrics(0L, LineBasedHeight.ZERO, 0L, 0f)
        }

        /**
         * Lines with lengths 5 and 3 and widths 10 and 40 combine to length 8 and width 40; the
         * max cannot be undone, which is why ZipperLineMetrics carries no width.
         */
        override fun rf(m1: LineMetrics, m2: LineMetrics): LineMetrics {
            return LineMetrics(
                length = m1.length + m2.length,
                height = m1.height + m2.height,
                count = m1.count + m2.count,
                width = max(m1.width, m2.width)
            )
        }
    }

    /**
     * The companion is passed wherever the tree code needs split, metrics or accumulator
     * operations; its metrics operations are delegated to LineOps.
     */
    companion object : SplitOps<LineMetrics>, MetricsOps<LineMetrics, LineMetrics> by LineOps,
        AccOps<ZipperLineMetrics, LineMetrics> {

        val CountOffsetKind: LongOffsetKind = LongOffsetKind(0)

        val LengthOffsetKind: LongOffsetKind = LongOffsetKind(1)

        val HeightOffsetKind: LongOffsetKind = LongOffsetKind(2)

        fun fromText(
            text: Text,
            inlays: IntervalsQuery<*, Inlay> = Intervals.droppingCollapsed().empty(),
            interlines: IntervalsQuery<*, Interline> = Intervals.droppingCollapsed().empty(),
            inlayMeasurer: (Inlay) -> Float = { 0f },
            softWrapBuilder: SoftWrapBuilder
        ): LinesCache {
            val lines = buildLines(
                text = text.charSequence(),
                inlays = inlays,
                inlayMeasurer = inlayMeasurer,
                interlines = interlines,
                softWrapBuilder = softWrapBuilder
            )
            // One node is created from the full line array, which is passed for both arguments
            // because leaf metrics equal leaf data; RopeImpl.growTree then builds the tree above
            // that node.
            val rope = RopeImpl.growTree(
                TreeNode(
                    createNode(
                        this,
                        lines.toTypedArray(),
                        lines.toTypedArray()
                    ),
                    this,
                    this
                )
            )
            return LinesCache(
                rope = rope,
                inlayMeasurer = inlayMeasurer,
                textLength = text.charsCount(),
                softWrapBuilder = softWrapBuilder
            )
        }

        /**
         * The default start index is the first inlay at or after the fragment start, or
         * inlayWidths.size if there is none. For inlays at 2, 7 and 12 with fromChar 5, the index
         * is 1.
         */
        fun offsetOfWidth(
            text: TextFragment,
            targetWidth: Float,
            softWrapBuilder: SoftWrapBuilder,
            inlayWidths: List<Pair<Long, Float>>,
            inlayWidthsStartIndex: Int = inlayWidths.indexOfFirst { it.first >= text.fromChar }
                .let { if (it < 0) inlayWidths.size else it }
        ): Pair<Long, Float> {
            return softWrapBuilder.offsetOfWidth(
                text,
                targetWidth,
                inlayWidths,
                inlayWidthsStartIndex
            )
        }

        /**
         * Each '\n' closes a logical line that includes the newline. The tail after the last
         * newline is always built with lastLine = true, so "ab\nc" gives the ranges 0..3 and 3..4,
         * and a text ending in '\n' gets a final empty line.
         */
        fun buildLines(
            text: CharSequence,
            inlays: IntervalsQuery<*, Inlay>,
            inlayMeasurer: (Inlay) -> Float,
            interlines: IntervalsQuery<*, Interline>,
            softWrapBuilder: SoftWrapBuilder
        ): ArrayList<LineMetrics> {
            val lines = ArrayList<LineMetrics>()
            var lineStartOffset = 0
            text.forEachIndexed { offset, c ->
                if (c == '\n') {
                    lines.addAll(
                        softWrapBuilder.buildSoftLines(
                            text,
                            inlays,
                            inlayMeasurer,
                            interlines,
                            startOffset = lineStartOffset.toLong(),
                            nextLineStartOffset = offset + 1L,
                            lastLine = false,
                        )
                    )
                    lineStartOffset = offset + 1
                }
            }
            val endLines = softWrapBuilder.buildSoftLines(
                text = text,
                inlays = inlays,
                inlayMeasurer = inlayMeasurer,
                interlines = interlines,
                startOffset = lineStartOffset.toLong(),
                nextLineStartOffset = text.length.toLong(),
                lastLine = true
            )
            lines.addAll(endLines)
            return lines
        }

        /**
         * Every built line counts as one visual line and spans offset up to, but not including,
         * nextLineStartOffset.
         */
        fun buildLine(
            interlines: IntervalsQuery<*, Interline>,
            offset: Long,
            nextLineStartOffset: Long,
            width: Float,
            lastLine: Boolean
        ): LineMetrics {
            val height = computeHeight(interlines, offset, nextLineStartOffset, lastLine)
            return LineMetrics(
                length = nextLineStartOffset - offset,
                height = height,
                count = 1L,
                width = width
            )
        }

        /**
         * Starts from one line of height and adds the height of each interline in [from, to) that
         * the range reports as above or below it. An interline with a height of zero or less fails
         * the require with IllegalArgumentException.
         */
        internal fun computeHeight(
            interlines: IntervalsQuery<*, Interline>,
            from: Long,
            to: Long,
            lastLine: Boolean
        ): LineBasedHeight {
            val lineRange = TextRange(from, to)
            return interlines.query(from, to).fold(LineBasedHeight.ONE_LINE) { acc, interval ->
                if (lineRange.isAbove(interval, lastLine) || lineRange.isBelow(interval, lastLine)) {
                    require(interval.data.height.value > 0L) {
                        "negative interline height ${interval.id}"
                    }
                    acc + interval.data.height
                } else {
                    acc
                }
            }
        }

        /**
         * Tree nodes are split once they exceed 32 entries.
         */
        override fun splitThreshold(): Int = 32

        /**
         * Count, length and height are plain sums, so subtract exactly reverses add and lets a
         * zipper step backwards.
         */
        override val supportsSubtraction: Boolean
            get() = true

        override fun empty(): ZipperLineMetrics {
            return ZipperLineMetrics(0L, LineBasedHeight.ZERO, 0L)
        }

        /**
         * isLeaf is ignored because leaf and inner metrics are accumulated the same way.
         */
        override fun add(acc: ZipperLineMetrics, m: LineMetrics, isLeaf: Boolean): ZipperLineMetrics {
            return ZipperLineMetrics(
                length = acc.length + m.length,
                height = acc.height + m.height,
                count = acc.count + m.count
            )
        }

        override fun copy(acc: ZipperLineMetrics): ZipperLineMetrics {
            return acc.copy()
        }

        override fun subtract(acc: ZipperLineMetrics, m: LineMetrics, isLeaf: Boolean): ZipperLineMetrics {
            return ZipperLineMetrics(
                length = acc.length - m.length,
                height = acc.height - m.height,
                count = acc.count - m.count
            )
        }
    }

    interface SoftWrapBuilder {
        val width: Float
        val charWidth: Float
        val scale: Float

        fun buildSoftLines(
            text: CharSequence,
            inlays: IntervalsQuery<*, Inlay>,
            inlayMeasurer: (Inlay) -> Float,
            interlines: IntervalsQuery<*, Interline>,
            startOffset: Long,
            nextLineStartOffset: Long,
            lastLine: Boolean
        ): List<LineMetrics>

        fun offsetOfWidth(
            text: TextFragment,
            targetWidth: Float,
            inlayWidths: List<Pair<Long, Float>>,
            inlayWidthsStartIndex: Int
        ): Pair<Long, Float>

        /**
         * Return copy of SoftWrapBuilder with updated arguments
         */
        fun clone(width: Float, charWidth: Float, scale: Float): SoftWrapBuilder
    }

    /**
     * Each char is given the width TextImpl.charGeomLength(char) * charWidth. With the default
     * infinite width, no check ever overflows, so every logical line stays a single visual line.
     */
    data class FixedWidthSoftWrapBuilder(
        override val width: Float = Float.POSITIVE_INFINITY,
        override val charWidth: Float = 6f,
        override val scale: Float = 1f
    ) : SoftWrapBuilder {
        override fun buildSoftLines(
            text: CharSequence,
            inlays: IntervalsQuery<*, Inlay>,
            inlayMeasurer: (Inlay) -> Float,
            interlines: IntervalsQuery<*, Interline>,
            startOffset: Long,
            nextLineStartOffset: Long,
            lastLine: Boolean
        ): List<LineMetrics> {
            val lines: ArrayList<LineMetrics> = ArrayList()
            // Inlay widths are sorted by offset so that inlayIx only has to move forward while
            // chars are scanned.
            val inlayWidths = inlays.query(startOffset, nextLineStartOffset).toList().map { inlay ->
                getInlayOffset(inlay) to inlayMeasurer(inlay.data)
            }.sortedBy { it.first }
            var inlayIx = 0
            var widthSum = 0f
            var currentLineOffset = startOffset.toInt()
            // -1 means no break opportunity has been seen since the last cut.
            var breakOpportunityOffset = -1
            var breakOpportunityWidth = 0f
            var canBreakAtNextCharInNextIteration = false
            for (ix in currentLineOffset until nextLineStartOffset.toInt()) {
                val char = text[ix]
                val charClass = TextImpl.codepointClass(char)
                // A separator or space is a break opportunity, and so is the char right after one.
                // After a run of spaces, the last opportunity is the first following char. The
                // recorded width excludes any inlays at ix.
                if (charClass == TextImpl.CodepointClass.SEPARATOR || charClass == TextImpl.CodepointClass.SPACE || canBreakAtNextCharInNextIteration) {
                    breakOpportunityOffset = ix
                    canBreakAtNextCharInNextIteration = charClass == TextImpl.CodepointClass.SEPARATOR || charClass == TextImpl.CodepointClass.SPACE
                    breakOpportunityWidth = widthSum
                }
                // Inlays at ix are counted before the char at ix, so they belong to the line that
                // holds that char.
                while (inlayIx < inlayWidths.size && inlayWidths[inlayIx].first == ix.toLong()) {
                    widthSum += inlayWidths[inlayIx].second
                    inlayIx += 1
                }
                val nextCharWidth = TextImpl.charGeomLength(char) * charWidth
                // Example with width 20, charWidth 6 and text "ab cd": at 'c' the sum is 18 + 6 >=
                // 20 but 18 < 20, so the cut falls right before 'c' with width 18. If an inlay of
                // 10 sat at 'c', the sum would be 28 >= 20, and the cut would use the opportunity
                // at 3 with width 18.
                if (widthSum + nextCharWidth >= width) {
                    // an overflowing line is cut at the last break opportunity, otherwise right before this char
                    val (lineEnd, lineWidth) =
                        if (widthSum >= width && breakOpportunityOffset > 0) {
                            breakOpportunityOffset to breakOpportunityWidth
                        } else {
                            ix to widthSum
                        }
                    lines.add(
                        buildLine(
                            interlines,
                            currentLineOffset.toLong(),
                            lineEnd.toLong(),
                            width = lineWidth,
                            lastLine = lineEnd.toLong() == text.length.toLong() && lastLine
                        )
                    )
                    currentLineOffset = lineEnd
                    // Subtracting keeps the width of whatever follows the cut, such as the inlay
                    // of 10 in the example, on the next line.
                    widthSum -= lineWidth
                    breakOpportunityOffset = -1
                    canBreakAtNextCharInNextIteration = false
                }
                widthSum += nextCharWidth
            }
            // The remainder is always appended, so every logical line produces at least one visual
            // line, even when it is empty.
            lines.add(
                buildLine(
                    interlines,
                    currentLineOffset.toLong(),
                    nextLineStartOffset,
                    width = widthSum,
                    lastLine = lastLine
                )
            )
            return lines
        }

        override fun clone(width: Float, charWidth: Float, scale: Float): SoftWrapBuilder {
            return copy(width, charWidth, scale)
        }

        /**
         * Returns the char boundary whose width is nearest to targetWidth. With charWidth 6 and
         * target 8, the sums are 6 and then 12, and 12 - 8 = 4 > 8 - 6 = 2, so (fromChar + 1, 6)
         * is returned. With target 10 the result is (fromChar + 2, 12); ties go to the later
         * boundary.
         */
        override fun offsetOfWidth(
            text: TextFragment,
            targetWidth: Float,
            inlayWidths: List<Pair<Long, Float>>,
            inlayWidthsStartIndex: Int
        ): Pair<Long, Float> {
            val chars = text.asCharSequence()
            var lineWidth = 0f
            var ix = text.fromChar
            var inlayIx = inlayWidthsStartIndex
            while (ix < text.toChar) {
                val char = chars.getAbsolute(ix)
                while (inlayIx < inlayWidths.size && inlayWidths[inlayIx].first == ix) {
                    lineWidth += inlayWidths[inlayIx].second
                    inlayIx += 1
                }
                val nextCharWidth = TextImpl.charGeomLength(char) * charWidth
                val currentSum = lineWidth + nextCharWidth
                if (currentSum >= targetWidth) {
                    // pick the char boundary closer to the target width
                    if (currentSum - targetWidth > targetWidth - lineWidth) {
                        return ix to lineWidth
                    } else {
                        return ix + 1 to currentSum
                    }
                }
                lineWidth += nextCharWidth
                ix += 1
            }
            // If the target is never reached, the result is the fragment end with the full width.
            return ix to lineWidth
        }
    }

    /**
     * The height is clamped to [0, total height], so positions above or below the content map to
     * the first or last line.
     */
    override fun line(top: LineBasedHeight): Line {
        return zipper().scanToTop(
            top.coerceIn(
                LineBasedHeight.ZERO,
                rope.metrics.height
            )
        ).line()
    }

    /**
     * The offset is clamped to [0, textLength] before scanning.
     */
    override fun line(offset: Long): Line {
        val startZipper = zipper().scanToOffset(offset.coerceIn(0L, textLength))
        return startZipper.line()
    }

    /**
     * The sequence is lazy and ends when nextLine returns null. Unlike line(offset), from is not
     * clamped.
     */
    override fun lines(from: Long): Sequence<Line> {
        return sequence {
            var z: LineZipper? = zipper().scanToOffset(from)
            while (z != null) {
                yield(z.line())
                z = z.nextLine()
            }
        }
    }

    override fun linesCount(): Long = rope.metrics.count

    override fun linesHeight(): LineBasedHeight = rope.metrics.height

    /**
     * Seeks by the count component to the line at index lineId; requireNotNull throws if
     * goToOrNull finds nothing.
     */
    fun nth(lineId: Long): Line {
        val zipperAt = requireNotNull(
            rope.zipper(LinesCache).goToOrNull(
                lineId,
                CountOffsetKind,
                LinesCache,
                LineScanOps
            )
        )
        return LineZipper(zipperAt).line()
    }

    fun zipper(): LineZipper {
        return LineZipper(rope.zipper(LinesCache))
    }

    object LineScanOps : ScanOps<ZipperLineMetrics, LineMetrics> {
        override fun longComponent(acc: ZipperLineMetrics, componentIndex: Int): Long {
            return when (componentIndex) {
                CountOffsetKind.value -> acc.count
                LengthOffsetKind.value -> acc.length
                HeightOffsetKind.value -> acc.height.value
                else -> throw IllegalArgumentException(componentIndex.toString())
            }
        }

        override val quantifierIndex: Int
            get() = CountOffsetKind.value

        /**
         * Each leaf holds exactly one line, so the scan either stops at the leaf start or moves
         * past the whole leaf. With a start count of 4, a target of 4 stays on this line (4 < 5),
         * while a target of 5 moves past it.
         */
        override fun scanLocally(
            oacc: ZipperLineMetrics,
            leafStart: ZipperLineMetrics,
            data: LineMetrics,
            componentIndex: Int,
            target: Long
        ): ZipperLineMetrics {
            // The accumulator given in must already be the leaf start, because the result is built
            // only from oacc and data.
            require(oacc == leafStart)
            val leafLongComponent = longComponent(oacc, componentIndex) + longComponents(data)[componentIndex]
            return if (target < leafLongComponent) {
                oacc
            } else {
                add(oacc, data)
            }
        }
    }
}
