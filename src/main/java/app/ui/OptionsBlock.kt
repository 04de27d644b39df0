package app.ui

/**
 * The capture form's payload and the task section's calendar row under the name ContactDataBuilder
 * and TaskReminderSection use: one merged class, [FollowUpController].
 */
typealias OptionsBlock = FollowUpController
