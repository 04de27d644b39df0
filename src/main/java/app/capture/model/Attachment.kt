/*
 * Holds an attachment's name, type, raw bytes and description, plus text produced lazily on first
 * read.
 */
package app.capture.model

import app.ui.ActionDispatcher5

class Attachment(
    val name: String,
    val contentType: String?,
    val bytes: ByteArray,
    val description: String,
) {
    private val lazyValue: Lazy<Any?> = lazy(ActionDispatcher5(21, this))
    val lazyContent: String get() = lazyValue.value as String

    /** The attachment's identity key ([lazyContent]: name, size, first and last bytes). */
    fun key(): String = lazyContent


    // The save review's names: the file's name and bytes, and its identity key.
    val fileName: String get() = name
    val data: ByteArray get() = bytes
    fun dedupKey(): String = key()
}
