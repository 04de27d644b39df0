package app.shortcut

/** What [RecordTypeScreen] is opened for: browsing the record types, picking one to create, or adding a shortcut. */
enum class ShortcutKind { BROWSE, CREATE, PICK }
