package app.ui

import app.capture.model.SaveOptions

/**
 * TaskReminderSection's switches: kind 0 takes the "saved together" options card's new set, kind 1
 * the phone-calendar switch (ignored while applyCalendarState sets it).
 */
internal class ToggleSectionListener(private val section: TaskReminderSection, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> section.draftData = value as SaveOptions
            else -> if (!section.isApplying) section.calendarChecked = value as Boolean
        }
    }
}
