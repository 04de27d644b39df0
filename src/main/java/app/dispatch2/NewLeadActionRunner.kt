package app.dispatch2

import app.attachment.CallCandidate

/**
 * What a shared chat export says about a possible lead: the chat's [title], the customer's name
 * ([sender]), the phone taken from the chat header (null when none), the other phone
 * [candidates], the customer's own text, the whole [transcript], whether it is a group chat, and
 * the notes gathered while reading it.
 */
class NewLeadActionRunner(
    val title: String,
    val sender: String,
    val phone: CallCandidate?,
    val candidates: List<CallCandidate>,
    val customerText: String,
    val transcript: String,
    val groupChat: Boolean,
    val notes: List<String>,
)
