package dravizo.editor

import dravizo.text.Text
import dravizo.text.TextRange

/**
 * The chars of [range] as a String.
 */
fun Text.substring(range: TextRange): String = charSequence(range.start, range.end).toString()
