package app.ui

/** The Google section's two setup rows of [page]: kind 0 opens the Calendar check, any other kind the Google Tasks setup. */
internal class NavigateAction(private val page: IntegrationsPage, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        page.host.navigateTo(if (kind == 0) CalendarCheckScreen() else GoogleTasksSetupScreen())
        return Unit
    }
}
