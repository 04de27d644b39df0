package app.attachment

/**
 * A capture draft built from shared content (a chat export or a shared link): the text, the
 * contact it names and the number candidates, where it came from, and what the user must still
 * confirm (which speaker is "me" and which the customer).
 */
class DraftNote(
    val text: String,
    val transcript: String,
    val name: String,
    val phone: String,
    val phoneNeedsReview: Boolean,
    val phoneCandidates: List<CallCandidate>,
    val email: String,
    val title: String,
    val type: String?,
    val source: String?,
    val tags: List<String>,
    val links: List<LinkPreview>,
    val attachments: List<SharedFile>,
    summary: Any?,
    val company: String,
    val isGroup: Boolean,
    val speakerChoices: List<String>,
    val needsMe: Boolean,
    val needsCustomer: Boolean,
)
