/*
 * Copies a syntax markup, keeping its type but swapping in another range.
 */
package dravizo.diff

import dravizo.text.TextRange

fun SyntaxMarkup.withRange(range: TextRange) = SyntaxMarkup(type, range)
