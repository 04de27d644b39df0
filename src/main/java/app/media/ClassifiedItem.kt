package app.media

// An entry paired with its classification for display.
class ClassifiedItem(
  val id: String,
  val name: String,
  val meta: String,
  val kind: FileCategory,
  val thumb: ItemStatus?,
  val path: String?,
) {
  // The slots under the names the attachments card reads: the file's type word, size and source
  // line, its category, its save status (null while not yet saved) and that status's detail.
  val fileMeta: String get() = meta
  val tone: FileCategory get() = kind
  val action: ItemStatus? get() = thumb
  val summary: String? get() = path
}
