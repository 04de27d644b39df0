/*
 * Builds the parts behind one capture screen and ties each back to this controller: a
 * CaptureController holding its state, a MatchPanel showing its match card, and an action
 * dispatcher.
 */
package app.actions

import app.calls.ActionDispatcher2
import app.dispatch.AppServices
import app.dispatch.OdooHelper2
import app.dispatch3.DefaultDispatchers
import jobs.JobContext
import app.assist.state.CaptureController
import app.odoo.sync2.OdooAdapter
import app.ui.ContactDataBuilder

class ScreenController(
    val app: ContactDataBuilder,
    adapter: OdooHelper2,
) {
    var active: Boolean = false

    internal val state: CaptureController
    val delegate: MatchPanel
    val ticker: ActionDispatcher2

    init {
        val services = AppServices()
        services.context = app
        services.cache = DefaultDispatchers.instance
        services.lock = JobContext.instance
        services.store = this

        state = CaptureController(services, adapter)

        val theme = app.owner.theme
        // This local shadows the constructor's adapter, which has already gone to
        // CaptureController; the panel gets a new OdooAdapter wrapping this controller instead.
        val adapter = OdooAdapter(this)
        delegate = MatchPanel(theme, adapter)

        ticker = ActionDispatcher2(8, this)
    }

    /** The capture review ([state]) the match panel's suggestions act on. */
    internal val review: CaptureController get() = state

    /** The match panel that shows the capture card ([delegate]). */
    val panel: MatchPanel get() = delegate
}
