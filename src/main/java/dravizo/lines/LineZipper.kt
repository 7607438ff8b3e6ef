package dravizo.lines

import dravizo.rope.LongOffsetKind
import dravizo.rope.Zipper
import dravizo.rope.data
import dravizo.rope.downToLastLeaf
import dravizo.rope.goToOrNull
import dravizo.rope.nextLeaf
import dravizo.text.TextRange

/**
 * A position in a [LinesCache]: at its root, or at one line.
 */
class LineZipper(private val zipper: Zipper<LineMetrics, LineMetrics, ZipperLineMetrics>) {

    /**
     * The line at height [top]; a top at or past the end gives the last line.
     */
    fun scanToTop(top: LineBasedHeight): LineZipper = scanTo(top.value, LinesCache.HeightOffsetKind)

    /**
     * The line holding [offset]; an offset at or past the end gives the last line.
     */
    fun scanToOffset(offset: Long): LineZipper = scanTo(offset, LinesCache.LengthOffsetKind)

    private fun scanTo(target: Long, kind: LongOffsetKind): LineZipper =
        LineZipper(zipper.goToOrNull(target, kind, LinesCache, LinesCache.LineScanOps) ?: zipper.downToLastLeaf())

    fun line(): Line {
        val acc = zipper.acc
        val metrics = zipper.data()
        return Line(
            index = acc.count,
            range = TextRange(acc.length, acc.length + metrics.length),
            top = acc.height,
            height = metrics.height,
            width = metrics.width
        )
    }

    fun nextLine(): LineZipper? = zipper.nextLeaf()?.let(::LineZipper)
}
