/*
 * Computes a side-by-side diff of two texts with the IntelliJ comparison library. Lines are
 * compared first, and each changed block with lines on both sides is then compared word by word
 * over its character span. The word results become paired inline fragments plus absolute added and
 * deleted ranges, and every block goes into a SideBySideDiff along with both texts wrapped as file
 * content.
 */
package dravizo.diff

import dravizo.text.Text
import dravizo.text.TextLines
import dravizo.text.TextRange
import com.intellij.diff.comparison.ByLineRt
import com.intellij.diff.comparison.ByWordRt
import com.intellij.diff.comparison.CancellationChecker
import com.intellij.diff.comparison.ComparisonPolicy

fun ijDiff(leftText: Text, rightText: Text, ignoreWhitespace: Boolean = false): SideBySideDiff {
    // The same policy drives both the line pass and the word pass, so whitespace is treated the
    // same way at both levels.
    val comparisonPolicy = if (ignoreWhitespace) ComparisonPolicy.IGNORE_WHITESPACES else ComparisonPolicy.DEFAULT

    val leftLines = leftText.lines()
    val rightLines = rightText.lines()

    val linesDiff = ByLineRt.compare(
        leftLines.map { line -> line.toString() },
        rightLines.map { line -> line.toString() },
        comparisonPolicy,
        CancellationChecker.EMPTY
    )

    val leftContent = FileText(leftText.charSequence()).toFileContent()
    val rightContent = FileText(rightText.charSequence()).toFileContent()

    // Line numbers past the last line map to the end of the text.
    fun TextLines.fromChar(lineNumber: Int, text: Text): Long {
        return if (lineNumber < text.linesCount())
            this[lineNumber].fromChar
        else
            text.charsCount()
    }

    // lineNumber is a change's exclusive end, so the change ends where the line before it ends.
    fun TextLines.toChar(lineNumber: Int, text: Text): Long {
        return if (lineNumber < text.linesCount())
            this[lineNumber - 1].toChar
        else
            text.charsCount()
    }

    val fragments = linesDiff.iterateChanges().map { change ->
        val startLine1 = change.start1
        val endLine1 = change.end1
        val startLine2 = change.start2
        val endLine2 = change.end2

        // A block that is empty on one side is a pure insertion or deletion, so it skips the word
        // pass and leaves all inline data null.
        val (left, right) = if (startLine1 == endLine1 || startLine2 == endLine2)
            null to null
        else
            ByWordRt
                .compare(
                    leftText.charSequence(leftLines.fromChar(startLine1, leftText), leftLines.toChar(endLine1, leftText)),
                    rightText.charSequence(rightLines.fromChar(startLine2, rightText), rightLines.toChar(endLine2, rightText)),
                    comparisonPolicy,
                    CancellationChecker.EMPTY
                )
                .map { f -> TextRange(f.startOffset1, f.endOffset1) to TextRange(f.startOffset2, f.endOffset2) }
                .unzip()

        val type = SideBySideDiffFragmentType.MODIFIED
        // unzip keeps the left and right lists aligned, so pairing them by index rebuilds each
        // word fragment; left is non-null whenever right is.
        val inlineDiffFragments = right?.zip(left!!)?.map { (r, l) ->
            FileDiffBuilder.InlineDiffFragment(l, r)
        }

        // Word offsets are relative to the block's substring, so they are shifted by the start of
        // the block's first line: a range 5..9 in a block starting at char 120 becomes 125..129.
        val addedRanges = right?.map { rightRange ->
            rightRange.shift(rightLines[startLine2].fromChar)
        }

        val deletedRanges = left?.map { leftRange ->
            leftRange.shift(leftLines[startLine1].fromChar)
        }

        SideBySideDiffFragment(
            startLine1,
            endLine1 - startLine1,
            startLine2,
            endLine2 - startLine2,
            type,
            inlineDiffFragments,
            addedRanges,
            deletedRanges
        )
    }

    return SideBySideDiff(fragments, leftContent, rightContent)
}
