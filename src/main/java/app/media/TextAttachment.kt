package app.media

// A text item with optional bytes and caption.
class TextAttachment(val text: String, val bytes: ByteArray?, val caption: String? = null)
