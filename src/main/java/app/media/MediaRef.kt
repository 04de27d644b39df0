/*
 * Describes one scanned file, with ref doubling as its id.
 */
package app.media

// A scanned file entry.
class MediaRef(
  val ref: String,
  val name: String,
  val mime: String,
  val size: Long,
  val lastModified: Long,
  val isHidden: Boolean,
  val isFolder: Boolean,
) {
  fun classify(): FileCategory = when {
    // Hidden entries are always OTHER, whatever their mime or name.
    isHidden -> FileCategory.OTHER
    else -> MediaUtils.classify(mime, name)
  }

  val id: String get() = ref
}
