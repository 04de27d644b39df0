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

}
