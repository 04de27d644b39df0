package app.assistant

import app.format.Formats

/** One message of an assistant transcript; [last] marks the message still being streamed. */
class ChatMessage(val id: String, val role: String, val text: String, val time: Long, val extra: Any?, val last: Boolean)

/**
 * The messages of one assistant conversation. Writers hold [lock]; [closed] is set when the
 * conversation ends; [publish] hands the current messages to the listener.
 */
class Transcript(private val listener: (List<ChatMessage>) -> Unit) {
    val lock = Any()
    @Volatile var closed = false
    val messages = ArrayList<ChatMessage>()
    val limits = Formats

    fun publish() = listener(ArrayList(messages))
}

/** The capture form's assistant: the transcript it shows, if any. */
class AssistantView(var transcript: Transcript? = null)
