package app.velmelor

/**
 * How a queue run saves its entries ([VelmeLor.syncPending]): [queueName] heads each record's
 * source line and [filter] says who captured it; [requiredFields] must be filled before a lead is
 * created; [action] is what an entry whose phone or e-mail matches an existing lead gets ([NOTE]
 * a note on it, [FLAG] a "possible duplicate" stop); [enabled] attaches the entry's screenshot.
 */
class LeadQueueConfig(
    val queueName: String = "WhatsApp queue",
    val filter: String = "queue",
    val requiredFields: List<String> = listOf("name"),
    val action: Int = NOTE,
    val enabled: Boolean = true,
) {
    companion object {
        const val NOTE = 0
        const val FLAG = 1
    }
}

/** The queue settings under the name the queue runner uses. */
typealias VelmeLorConfig = LeadQueueConfig
