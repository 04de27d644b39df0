package app.ui

import app.tasks2.GoogleTasksHelper

/**
 * The "Connect Google" action of a save-result row whose Google task needs sign-in: opens the
 * Google Tasks consent screen from [panel]'s context. Kind 0 is the only one built.
 */
internal class GoogleTasksAction(private val panel: GoogleTasksPanel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        GoogleTasksHelper.openConsent(panel.context)
    }
}
