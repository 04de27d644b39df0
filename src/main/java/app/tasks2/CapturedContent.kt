package app.tasks2

import app.attachment.ContactType
import app.attachment.LinkPreview

class CapturedContent(
    version: Int,
    val freeTextStripped: String?,
    val links: List<LinkPreview>,
) {
    /** The first LinkedIn profile link, or null: a profile link suggests an applicant. */
    val items: LinkPreview? get() = links.firstOrNull { it.account == ContactType.LINKEDIN }

    /**
     * The URL of the first LinkedIn item, or null if there is none.
     */
    fun getLinkedInText(): String? = items?.let { it.url }
}
