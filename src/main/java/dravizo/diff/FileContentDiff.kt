/*
 * Sealed root type, so its subclasses are limited to this package and module.
 */
package dravizo.diff

sealed class FileContentDiff
