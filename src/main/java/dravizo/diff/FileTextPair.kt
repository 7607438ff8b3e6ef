/*
 * Bundles an old and a new text with a caller-supplied sameContent flag.
 */
package dravizo.diff

open class FileTextPair(
  val old: FileText,
  val new: FileText,
  val sameContent: Boolean
)
