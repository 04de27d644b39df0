package app.tasks2

import app.attachment.ContactType
import app.attachment.LinkPreview

class CapturedContent(
    kind: Int,
    val freeText: String?,
    val items: ArrayList<LinkPreview>,
) {
    /**
     * The URL of the first LinkedIn item, or null if there is none.
     */
    fun getLinkedInText(): String? = items.firstOrNull { it.account == ContactType.LINKEDIN }?.let { it.url }
}
