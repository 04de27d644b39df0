package app.media

// An entry paired with its classification for display.
class ClassifiedItem(
  val id: String,
  val name: String,
  val meta: String,
  val kind: FileCategory,
  val thumb: ItemStatus,
  val path: String,
)
