package app.attachment

/** One file shared into the app; [bytes] is null when it could not be read. */
class SharedFile(val name: String, val mimeType: String, val size: Long, val bytes: ByteArray?)

/** [SharedFile.name] under the name the share preview's message reads. */
val SharedFile.fileName: String get() = name
