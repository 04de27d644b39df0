package app.ui

/**
 * The task section's calendar row (TaskReminderSection.calendarRow: built with a context, scope,
 * service supplier and model selector; onToggle) under the name it uses: [FollowUpController].
 * ContactDataBuilder's payload of the same name is [ContactPayload].
 */
typealias OptionsBlock = FollowUpController
