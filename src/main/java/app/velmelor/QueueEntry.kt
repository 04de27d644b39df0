/*
 * Holds one queued chat lead: contact details, chat text, the chosen action, its processing
 * status, and the ids of records made from it. Its status decides whether the entry counts as
 * finished.
 */
package app.velmelor

data class QueueEntry(
    val id: String,
    val key: String,
    val planId: String,
    val name: String,
    val phone: String,
    val email: String,
    val title: String,
    val customerText: String,
    val transcript: String,
    val chatTitle: String,
    val source: String,
    val isGroup: Boolean,
    val preview: Boolean,
    val scenario: String,
    val action: QueueAction,
    val include: Boolean,
    val status: QueueStatus,
    val statusNote: String,
    val createdAt: Long,
    val updatedAt: Long,
    val runKind: String,
    val noteModel: String,
    val noteId: Int,
    val resultModel: String,
    val resultId: Int,
    val hasShot: Boolean,
    val shotNote: String,
    val companyId: Int,
) {
    fun isFinished() =
        status == QueueStatus.CREATED || status == QueueStatus.NOTED

    /**
     * Skips blank values in order: name, chat title, phone, then email. For example, a blank name
     * and chat title with a phone set yields the phone.
     */
    fun displayName(): String =
        name.ifBlank { chatTitle }.ifBlank { phone }.ifBlank { email }.ifBlank { "(no name)" }
}
