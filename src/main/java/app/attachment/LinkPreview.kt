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
)
