/*
 * Holds one leaf's lexing data: its char count, each lexeme's start offset relative to the leaf,
 * the lexemes themselves, and adjustedIndex. The adjust code sets adjustedIndex to the lowest
 * lexeme index an edit touched, and a negative value there means none. equals and hashCode are
 * written out so the two arrays compare by content rather than by reference.
 */
package dravizo.lexer

data class LexChunk(
    val restartableStateIndex: Int,
    val charCount: Int,
    val lexemeStarts: IntArray,
    val lexemes: Array<Any?>,
    val adjustedIndex: Int
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LexChunk

        if (restartableStateIndex != other.restartableStateIndex) return false
        if (charCount != other.charCount) return false
        if (!lexemeStarts.contentEquals(other.lexemeStarts)) return false
        if (!lexemes.contentEquals(other.lexemes)) return false
        if (adjustedIndex != other.adjustedIndex) return false

        return true
    }

    /**
     * Unlike the generated copy with arguments, which shares any array it is not given, this
     * clones both arrays. The lexeme objects inside them are still shared.
     */
    @Throws(CloneNotSupportedException::class)
    fun copy(): LexChunk {
        return LexChunk(
            restartableStateIndex,
            charCount,
            lexemeStarts.clone(),
            lexemes.clone(),
            adjustedIndex
        )
    }

    fun lexemeStart(i: Int): Int {
        return lexemeStarts[i]
    }

    /**
     * The last lexeme ends at charCount and every other one ends where the next starts. This
     * relies on lexemes and lexemeStarts having the same length.
     */
    fun lexemeEnd(i: Int): Int {
        return if (i == lexemes.size - 1) charCount else lexemeStart(i + 1)
    }

    override fun hashCode(): Int {
        var result = restartableStateIndex
        result = 31 * result + charCount
        result = 31 * result + lexemeStarts.contentHashCode()
        result = 31 * result + lexemes.contentHashCode()
        result = 31 * result + adjustedIndex.hashCode()
        return result
    }
}
