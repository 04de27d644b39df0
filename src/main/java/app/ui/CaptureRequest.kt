package app.ui

/**
 * A shared chat as a chat-queue entry (ChatQueue.enqueue reads a FollowUpController): [title] is
 * the entry's chat title, [source] its source; [company] is not kept by the queue.
 */
internal fun CaptureRequest(
    name: String,
    phone: String,
    email: String,
    text: String,
    source: String?,
    title: String,
    @Suppress("UNUSED_PARAMETER") company: String,
    isGroup: Boolean,
    preview: Boolean,
    type: String,
): FollowUpController = FollowUpController(name, phone, email, text, "", title, source, isGroup, preview, type)
