package app.media

// A persisted URI grant with its kind, label and time added.
class FolderEntry(val uri: String, val kind: MediaSource, val label: String, val addedAt: Long)
