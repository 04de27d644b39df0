package app.shortcut2

/** The type of RecordType's companion, as the Java switch map names it. */
interface RecordTypeCompanion
