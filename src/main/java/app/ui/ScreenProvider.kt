package app.ui

/**
 * One slot of CaptureActions' first constructor (the capture form's Google Calendar and Tasks
 * steps): [screen] is the capture form, and get() reads the slot's value from it when a step runs
 * (the form's TaskReminderSection, or the event's subject or note).
 */
class ScreenProvider(val screen: CaptureFormPanel, private val read: (CaptureFormPanel) -> Any?) {
    fun get(): Any? = read(screen)
}
