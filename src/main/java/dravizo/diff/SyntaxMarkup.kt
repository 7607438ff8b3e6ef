package dravizo.diff

import dravizo.text.TextRange

/**
 * A highlighting type over a range of text.
 */
data class SyntaxMarkup(val type: String, val range: TextRange)
