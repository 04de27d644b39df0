package app.media

// A media entry paired with its folder and add-time.
class FolderItem(val media: MediaRef, val folder: String, label: String, val addedAt: Long)
