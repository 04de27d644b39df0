package app.ui

/** TaskReminderSection's listener on its sections: kind 2, the Google Tasks panel changed, so the capture label is redrawn. */
internal class SectionChangeListener(private val kind: Int, private val section: TaskReminderSection) : () -> Unit {
    override fun invoke() {
        if (kind == 2) section.presenter.views.updateCaptureLabel()
    }
}
