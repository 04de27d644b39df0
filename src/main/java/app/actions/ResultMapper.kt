/*
 * Validates a pending attachment. Kind 0 hands the whole item to validateFile, while any other
 * kind passes its size, name and mime type to validate; the validator's answer is returned as is,
 * and a non-PendingAttachment input throws.
 */
package app.actions

import app.media.AttachmentValidator
import app.media.PendingAttachment

class ResultMapper(
    val delegate: AttachmentValidator,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        val item = input as PendingAttachment
        return when {
            this.kind == 0 -> {

                val item0 = item
                delegate.validateFile(item0)
            }
            else -> {

                val mime = item.mime
                val size = item.size
                val name = item.name
                delegate.validate(size, name, mime)
            }
        }
    }
}
