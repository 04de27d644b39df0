package app.attachment

/** One turn/thread from a chat. */
class ChatSection(
    val title: String,
    val time: String,
) {
    /**
     * Starts empty and is filled after construction.
     */
    val lines: ArrayList<ChatLine> = ArrayList()
}
