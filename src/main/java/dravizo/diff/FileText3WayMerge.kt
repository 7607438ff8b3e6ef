package dravizo.diff

/**
 * Source becomes new and target becomes old; sameContent is always false.
 */
class FileText3WayMerge(
  source: FileText, // same as FileTextPair.new
  target: FileText, // same as FileTextPair.old
  val base: FileText
) : FileTextPair(target, source, false)
