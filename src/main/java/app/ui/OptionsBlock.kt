package app.ui

/**
 * The task section's calendar row (TaskReminderSection.calendarRow: built with a context, scope,
 * service supplier and model selector; onToggle) under the name it uses: [FollowUpController].
 * ContactDataBuilder's payload of the same name is [ContactPayload].
 */
typealias OptionsBlock = FollowUpController

/**
 * A chat read from the screen as a lead-queue entry (ChatQueue reads a FollowUpController):
 * [partner] is its name, [chatText] its text, [reference] its chat title, [sourceApp] its source.
 */
internal fun OptionsBlock(
    partner: String,
    phone: String,
    chatText: String,
    reference: String,
    sourceApp: String,
): FollowUpController = FollowUpController(partner, phone, "", chatText, "", reference, sourceApp, false, false, "")
