/*
 * Turns a line-based side-by-side diff into an Operation that rewrites the left text into the
 * right one. Line cursors walk both texts in step. Unchanged stretches become Retain of their
 * length, and changed fragments become Replace of the left substring by the right one. The newline
 * after each line is emitted separately. A null left text or an empty diff yields an empty
 * operation.
 */
package dravizo.diff

import dravizo.editor.substring
import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.operation.normalizeSoft
import dravizo.text.Text
import dravizo.text.TextLines
import dravizo.text.TextRange
import kotlin.math.max

fun computeDiffEdit(leftText: Text?, rightText: Text, diff: List<SideBySideDiffFragment>?): Operation {
    if (leftText == null || diff.isNullOrEmpty()) return Operation.empty()

    val rightLines = rightText.lines(false, true)
    val leftLines = leftText.lines(false, true)

    val ops = mutableListOf<Op>()
    var curLeftLine = 0
    var curRightLine = 0

    // A zero count gives an empty span at the start line; a start past the last line gives an
    // empty span at the text's end.
    fun TextLines.toRange(startLine: Int, lineCount: Int): TextRange {
        return if (startLine >= size) {
            require(lineCount == 0)
            TextRange(last().toChar, last().toChar)
        } else {
            val from = this[startLine].fromChar
            val to = if (lineCount == 0) from else this[startLine + lineCount - 1].toChar
            TextRange(from, to)
        }
    }

    // Advances each cursor by at most one line and emits the newline crossed: retained if on both
    // sides, deleted if only on the left, inserted if only on the right; a start equal to the line
    // count is the text end, so nothing is emitted.
    fun setPositionAtLines(leftStart: Int, rightStart: Int) {
        check(curLeftLine <= leftStart && leftStart <= curLeftLine + 1
                && curRightLine <= rightStart && rightStart <= curRightLine + 1)
        val newLineAtRight = rightStart > curRightLine && rightStart != rightLines.size
        val newLineAtLeft = leftStart > curLeftLine && leftStart != leftLines.size
        when {
            newLineAtLeft && newLineAtRight -> {
                ops.add(Op.Retain(1L))
            }
            newLineAtLeft -> {
                ops.add(Op.Replace("\n", ""))
            }
            newLineAtRight -> {
                ops.add(Op.Replace("", "\n"))
            }
        }
        curLeftLine = leftStart
        curRightLine = rightStart
    }

    fun flushLinesUpToPosition(leftStart: Int, rightStart: Int) {
        val leftRange = leftLines.toRange(curLeftLine, leftStart - curLeftLine)
        val rightRange = rightLines.toRange(curRightLine, rightStart - curRightLine)
        check(leftRange.length == rightRange.length)
        if (leftRange.length > 0) {
            ops.add(Op.Retain(leftRange.length))
        }
        curLeftLine = max(curLeftLine, leftStart - 1)
        curRightLine = max(curRightLine, rightStart - 1)
        setPositionAtLines(leftStart = leftStart, rightStart = rightStart)
    }

    for (it in diff) {
        check(it.leftLineCount != 0 || it.rightLineCount != 0)

        flushLinesUpToPosition(leftStart = it.leftStartLine, rightStart = it.rightStartLine)
        val leftRange = leftLines.toRange(it.leftStartLine, it.leftLineCount)
        val rightRange = rightLines.toRange(it.rightStartLine, it.rightLineCount)
        if (it.type == SideBySideDiffFragmentType.UNCHANGED) {
            check(leftRange.length == rightRange.length)
            if (leftRange.length > 0) {
                ops.add(Op.Retain(leftRange.length))
            }
        } else if (leftRange.length > 0 || rightRange.length > 0) {
            ops.add(Op.Replace(leftText.substring(leftRange), rightText.substring(rightRange)))
        }

        val nextLeftLine = it.leftStartLine + it.leftLineCount
        val nextRightLine = it.rightStartLine + it.rightLineCount
        // Parks each cursor on the fragment's last line; a side with zero lines stays put, so a
        // pure insertion then only inserts a newline on the right.
        curLeftLine = max(curLeftLine, nextLeftLine - 1)
        curRightLine = max(curRightLine, nextRightLine - 1)
        setPositionAtLines(leftStart = nextLeftLine, rightStart = nextRightLine)
    }
    flushLinesUpToPosition(leftStart = leftLines.size, rightStart = rightLines.size)

    return Operation(ops).normalizeSoft()
}
