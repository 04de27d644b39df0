package app.workspace

/** What a workspace tab shows; NEW_RECORD is a record being created. */
enum class TabKind { NEW_RECORD }
