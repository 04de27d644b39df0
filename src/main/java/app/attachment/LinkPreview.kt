package app.attachment

/** A link with optional preview metadata. */
@Suppress("unused", "KotlinConstantConditions")
class LinkPreview(
    val account: ContactType,
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val siteName: String? = null,
    val author: String? = null,
    val publishedDate: String? = null,
    // What the share parser reads from tel:/sms:, mailto:, WhatsApp, LinkedIn and Instagram links.
    val number: String? = null,
    val email: String? = null,
    val mailSubject: String? = null,
    val mailBody: String? = null,
    val name: String? = null,
    val instagram: String? = null,
)
