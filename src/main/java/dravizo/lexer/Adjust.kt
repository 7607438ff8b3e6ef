/*
 * Shifts the lexeme boundaries stored in a LexemeStore's leaf chunks so they follow a text edit,
 * without relexing. The public adjust(charIndex, delete, insert) finds the leaf holding the edit
 * point and passes it to adjustLeaf. adjustLeaf rewrites that chunk's lexemeStarts and charCount,
 * carries any remaining deletion into the following leaves, and records in adjustedIndex the
 * lowest lexeme it touched. adjust(text, edit) replays an Operation's retain and replace ops
 * against one store, and bulkAdjust does the same for several stores that each cover their own
 * text range. At any offset, the deletion is applied before the insertion.
 */
package dravizo.lexer

import dravizo.operation.Op
import dravizo.operation.Operation
import dravizo.text.IntersectionType
import dravizo.text.Text
import dravizo.text.TextRange
import dravizo.text.TextZipper
import dravizo.text.intersect
import kotlin.math.min

/**
 * An edit exactly at the end of the text has no leaf whose range contains it, so it goes to the
 * rightmost leaf at that leaf's own end. Otherwise the index is made leaf-relative by subtracting
 * the chars that come before the found leaf. The result is the root of the rewritten tree.
 */
fun <T> LexemeStore<T>.adjust(charIndex: Int, delete: Int, insert: Int): LexemeStore<T> {
    if (delete == 0 && insert == 0) {
        return this
    } else if (charIndex == metrics.charCount) {
        val leaf = zipper().rightmostLeaf()
        return adjustLeaf(
            leaf,
            leaf.lexChunk().charCount,
            delete,
            insert
        ).root()
    } else {
        val leaf = zipper().scanToCharIndex(charIndex)!!
        return adjustLeaf(
            leaf,
            charIndex - leaf.acc.charCount,
            delete,
            insert
        ).root()
    }
}

/**
 * Rewrites one leaf for an edit at relCharIndex, counted from the leaf's start, and returns the
 * zipper on the last leaf it changed. Negative counts fall through to the final else and throw.
 */
private tailrec fun adjustLeaf(
    leaf: LexemeZipper,
    relCharIndex: Int,
    delete: Int,
    insert: Int
): LexemeZipper {
    val (_, charCount, lexemeStarts) = leaf.lexChunk()
    // relCharIndex may equal charCount, which means the edit sits at the leaf's end.
    require(relCharIndex <= charCount) {
        "this zipper doesn't contain charIndex $relCharIndex"
    }
    when {
        delete == 0 && insert == 0 -> return leaf
        delete > 0 -> {
            // New starts go into a copy, because the loop keeps reading the original offsets for
            // lexFrom and lexTo.
            val lexemeStartsCopy = lexemeStarts.copyOf()
            var delR = delete
            var delN = 0
            var firstRealFix = -1
            var deletionEndsInLeaf = false
            // Each lexeme loses the part of it that lies at or after relCharIndex, capped by the
            // deletion still left (delR). Its start is first pulled back by delN, the chars
            // already deleted from earlier lexemes. Example: starts [0,3,7], charCount 10,
            // relCharIndex 2, delete 4 gives del 1, 3, 0, so the starts become [0,2,3] and
            // charCount becomes 6.
            lexemeStartsCopy.indices.forEach { i ->
                lexemeStartsCopy[i] -= delN
                val lexFrom = lexemeStarts[i]
                val lexTo = if (i < lexemeStarts.size - 1) lexemeStarts[i + 1] else charCount
                val delC = when {
                    lexTo <= relCharIndex -> 0
                    // Only the lexeme whose half-open range holds relCharIndex reaches here, and
                    // it becomes firstRealFix, the first lexeme whose content changes.
                    lexFrom <= relCharIndex -> {
                        firstRealFix = i
                        lexTo - relCharIndex
                    }
                    else -> {
                        lexTo - lexFrom
                    }
                }
                val del = if (delR < delC) {
                    // we reached the point where we can only delete a prefix of the lexeme
                    deletionEndsInLeaf = true
                    delR
                } else delC
                delN += del
                delR -= del
            }
            // A non-empty leaf must have a lexeme holding relCharIndex. An empty leaf is passed on
            // unchanged.
            require(firstRealFix >= 0 || leaf.lexChunk().charCount == 0) {
                "relCharIndex = $relCharIndex, lexemeStarts = ${leaf.lexChunk().lexemeStarts.toList()}"
            }
            val updatedLeaf: LexemeZipper = if (leaf.lexChunk().charCount != 0) leaf.replaceChunk(
                leaf.lexChunk().copy(
                    charCount = leaf.lexChunk().charCount - delN,
                    lexemeStarts = lexemeStartsCopy,
                    adjustedIndex = if (leaf.lexChunk().adjustedIndex >= 0) min(
                        firstRealFix,
                        leaf.lexChunk().adjustedIndex
                    ) else {
                        firstRealFix
                    }
                )
            ) else leaf
            // The deletion moves to offset 0 of the next leaf when chars remain. It also moves on
            // when it ran to this leaf's end without stopping inside a lexeme. In that second case
            // delR is 0, so the next leaf receives only the pending insertion, at its start.
            if (delR > 0 || (delR == 0 && !deletionEndsInLeaf && updatedLeaf.hasNext())) {
                return adjustLeaf(updatedLeaf.nextLeaf(), 0, delR, insert)
            }
            // deletion is done, apply the pending insertion (if any) on the same leaf
            return adjustLeaf(updatedLeaf, relCharIndex, 0, insert)
        }
        insert > 0 && delete == 0 -> {
            val lexemeStartsCopy = lexemeStarts.copyOf()
            var insR = 0
            // Defaults to the last lexeme, which covers relCharIndex == charCount, where no
            // half-open lexeme range holds the index.
            var lastRealFix = lexemeStartsCopy.lastIndex
            // Starts after the insertion point shift by insert. A start equal to relCharIndex does
            // not shift, so text inserted at a lexeme boundary joins the following lexeme.
            // Example: starts [0,3,7], charCount 10, relCharIndex 3, insert 2 gives [0,3,9],
            // charCount 12 and lastRealFix 1.
            lexemeStartsCopy.indices.forEach { i ->
                lexemeStartsCopy[i] += insR
                val lexTo = if (i < lexemeStarts.size - 1) lexemeStarts[i + 1] else charCount
                if (lexemeStarts[i] <= relCharIndex && relCharIndex < lexTo) {
                    lastRealFix = i
                }
                // insR is set only after lexeme i has been shifted, so the shift begins at lexeme
                // i + 1, the first start past relCharIndex.
                if (i < lexemeStarts.size - 1 && relCharIndex < lexemeStarts[i + 1]) {
                    insR = insert
                }
            }
            return leaf.replaceChunk(
                leaf.lexChunk().copy(
                    charCount = leaf.lexChunk().charCount + insert,
                    lexemeStarts = lexemeStartsCopy,
                    adjustedIndex = if (leaf.lexChunk().adjustedIndex >= 0) min(
                        lastRealFix,
                        leaf.lexChunk().adjustedIndex
                    ) else {
                        lastRealFix
                    }
                )
            )
        }
        else -> throw IllegalArgumentException()
    }
}

/**
 * Replays the edit's ops in order against this store, using a transient zipper over the text to
 * measure retained spans.
 */
fun <T> LexemeStore<T>.adjust(text: Text, edit: Operation): LexemeStore<T> {
    return adjust(this, text.zipper().asTransient(), edit)
}

private fun <T> adjust(lexemeStore: LexemeStore<T>, text: TextZipper, edit: Operation): LexemeStore<T> {
    var text = text
    // charOffset is the position in the edited text where the next op applies. The zipper held in
    // text is shared state that every op advances.
    tailrec fun adjust(lexemeStore: LexemeStore<T>, charOffset: Int, i: Int): LexemeStore<T> {
        if (i < edit.ops.size) {
            val op = edit.ops[i]
            when (op) {
                is Op.Retain -> {
                    // charOffset advances by the chars the zipper actually moved over, not by
                    // op.len directly.
                    val charOffsetBefore = text.charOffset()
                    text = text.retain(op.len)
                    val charOffsetAfter = text.charOffset()
                    val charsRetained = charOffsetAfter - charOffsetBefore
                    return adjust(lexemeStore, charOffset + charsRetained.toInt(), i + 1)
                }
                is Op.Replace -> {
                    // Deletion and insertion run as two separate passes at the same offset, so the
                    // removed range is cleared before the new length is added.
                    val clean = lexemeStore.adjust(charOffset, op.delete.length, 0)
                    val adjusted = clean.adjust(charOffset, 0, op.insert.length)
                    text = text.retain(op.lenBefore)
                    // charOffset moves past the inserted text, because it counts positions in the
                    // edited text, while the zipper skipped lenBefore of the old text.
                    return adjust(adjusted, charOffset + op.insert.length, i + 1)
                }
            }
        }
        return lexemeStore
    }
    return adjust(lexemeStore, 0, 0)
}

/**
 * Adjusts several stores in place. textRanges[i] is the range that lexemeStores[i] covers,
 * measured in the same positions as the ops' lenBefore.
 */
fun <T> MutableList<LexemeStore<T>>.bulkAdjust(
    text: Text,
    textRanges: List<TextRange>,
    edit: Operation
) {
    bulkAdjust(text.zipper().asTransient(), this, textRanges, edit)
}

private fun <T> bulkAdjust(
    textZipper: TextZipper,
    lexemeStores: MutableList<LexemeStore<T>>,
    textRanges: List<TextRange>,
    edit: Operation
) {
    // i walks the stores and j walks the ops. totalCount is where op j starts in the unedited
    // text. charOffset is where that op lands inside store i, or -1 until a replace reaching that
    // store sets it.
    var i = 0
    var j = 0
    var text = textZipper
    var totalCount = 0L
    var charOffset = -1


    // The loop stops when either the stores or the ops run out, so stores after the last op keep
    // their content.
    while (i < lexemeStores.size && j < edit.ops.size) {
        val op = edit.ops[j]
        val lexemeTextRange = textRanges[i]
        val (lexemeStart, lexemeEnd) = lexemeTextRange
        val (isect, isectType) = TextRange(totalCount, totalCount + op.lenBefore).intersect(
            lexemeTextRange
        )

        when (op) {
            is Op.Retain -> {
                when (isectType) {
                    // The store is finished, but j stays, so the same retain is intersected again
                    // with the next store.
                    IntersectionType.After, IntersectionType.Outside -> {
                        i++
                        charOffset = -1
                        continue
                    }
                    else -> {
                    }
                }
                text = text.retain(op.len)
                totalCount += op.len.toInt()
                if (charOffset != -1) charOffset += op.len.toInt()
                j++
            }
            is Op.Replace -> {
                // The offset inside the store is fixed by the first replace that reaches it: 0 for
                // Outside and Before, otherwise the distance from the store's start. Example: a
                // replace at totalCount 120 on a store starting at 100 begins at charOffset 20.
                if (charOffset == -1) charOffset = when (isectType) {
                    IntersectionType.Outside, IntersectionType.Before -> 0
                    IntersectionType.After, IntersectionType.Inside -> (totalCount - lexemeStart).toInt()
                    else -> -1
                }
                when (isectType) {
                    // The whole replace lands in this store, deleting the overlap and inserting
                    // op.insert, and the op is consumed.
                    IntersectionType.Inside -> {
                        lexemeStores[i] = lexemeStores[i].adjust(
                            charOffset,
                            isect.length.toInt(),
                            op.insert.length
                        )
                        charOffset += op.insert.length
                        j++
                        text = text.retain(op.delete.length.toLong())
                        totalCount += op.delete.length
                    }
                    // Only the overlapping chars are deleted from this store, with nothing
                    // inserted, and the op is consumed.
                    IntersectionType.Before -> {
                        lexemeStores[i] = lexemeStores[i].adjust(
                            charOffset,
                            isect.length.toInt(),
                            0
                        )
                        j++
                        text = text.retain(op.delete.length.toLong())
                        totalCount += op.delete.length

                    }
                    // The overlap is deleted and op.insert is added. The store is then finished
                    // while j stays, so the op is checked again against the next store.
                    IntersectionType.After -> {
                        lexemeStores[i] = lexemeStores[i].adjust(
                            charOffset,
                            isect.length.toInt(),
                            op.insert.length
                        )
                        i++
                        charOffset = -1
                    }
                    // Only the overlap is deleted, and the op stays for the next store.
                    IntersectionType.Outside -> {
                        lexemeStores[i] = lexemeStores[i].adjust(
                            charOffset,
                            isect.length.toInt(),
                            0
                        )
                        i++
                        charOffset = -1
                    }
                    IntersectionType.None -> {
                        // No overlap. If the op starts at or past the store's end, the store is
                        // finished; otherwise the op lies before it and is consumed.
                        if (totalCount >= lexemeEnd) {
                            i++
                            charOffset = -1
                        } else {
                            text = text.retain(op.delete.length.toLong())
                            totalCount += op.delete.length
                            j++
                        }
                    }
                }
            }
        }
    }
}
