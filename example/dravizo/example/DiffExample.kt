/*
 * Reads two files named on the command line and prints the ijDiff line fragments between them,
 * each with its deleted, added and word ranges. It then prints the edit that computeDiffEdit
 * builds from those same fragments, and the merge conflicts that parseConflicts finds in the
 * second file.
 */
package dravizo.example

import dravizo.diff.FileText
import dravizo.diff.computeDiffEdit
import dravizo.diff.ijDiff
import dravizo.diff.parseConflicts
import dravizo.text.TextImpl
import java.io.File

/**
 * Prints the side-by-side diff of two text files, the edit it turns into, and the merge conflicts
 * in the second file.
 */
fun main(args: Array<String>) {
    // Both of the first two arguments must name existing regular files; an empty one is rejected
    // before any File is checked.
    if (args.size < 2 || args.take(2).any { it.isEmpty() || !File(it).isFile }) {
        println("usage: DiffExample LEFT_FILE RIGHT_FILE")
        return
    }
    val left = TextImpl(File(args[0]).readText())
    val right = TextImpl(File(args[1]).readText())

    val diff = ijDiff(left, right)
    println("Side-by-side diff:")
    for (fragment in diff.fragments) {
        println(
            "  left lines ${fragment.leftStartLine}+${fragment.leftLineCount}, " +
                "right lines ${fragment.rightStartLine}+${fragment.rightLineCount}, ${fragment.type}"
        )
        println("    deleted ${fragment.deletedRanges}, added ${fragment.addedRanges}")
        println("    words ${fragment.wordDiff}")
    }

    println("Operation:")
    // The fragments just printed are passed in, so the edit follows the diff shown.
    println("  ${computeDiffEdit(left, right, diff.fragments)}")

    println("Merge conflicts in ${args[1]}:")
    for (conflict in parseConflicts(FileText(right.charSequence()))) {
        println("  ours ${conflict.ours}, theirs ${conflict.theirs}")
    }
}
