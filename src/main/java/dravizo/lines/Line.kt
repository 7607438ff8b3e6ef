package dravizo.lines

import dravizo.intervals.Interval
import dravizo.text.TextRange

/**
 * A laid-out line: its number, its chars including any '\n', its top, height and width.
 */
data class Line(
    val index: Long,
    val range: TextRange,
    val top: LineBasedHeight,
    val height: LineBasedHeight,
    val width: Float
)

/**
 * Text shown inside a line; the cache's inlayMeasurer gives its width.
 */
data class Inlay(val text: String)

/**
 * Space of [height] shown above or below a line.
 */
data class Interline(val height: LineBasedHeight)

fun getInlayOffset(inlay: Interval<*, Inlay>): Long = inlay.start

/**
 * Whether the interline starts at this line's start.
 */
fun TextRange.isAbove(interval: Interval<*, Interline>, lastLine: Boolean): Boolean = interval.start == start

/**
 * Whether the interline ends at this line's last offset: its '\n', or its end on the last line.
 */
fun TextRange.isBelow(interval: Interval<*, Interline>, lastLine: Boolean): Boolean =
    interval.end == if (lastLine) end else end - 1

/**
 * Where the lines of a text lie, by offset and by height.
 */
interface LinesLayout {
    fun preferredWidth(): Float

    /**
     * The line at height [top].
     */
    fun line(top: LineBasedHeight): Line

    /**
     * The line holding [offset].
     */
    fun line(offset: Long): Line

    /**
     * The lines from the one holding [from] to the last, in order.
     */
    fun lines(from: Long): Sequence<Line>

    fun linesCount(): Long

    fun linesHeight(): LineBasedHeight
}
