package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import app.activity3.ActivityService
import app.calls.CaptureController
import java.io.File

class SaveClickListener(
	private val state: ScreenPage,
	private val ui: FormWidget,
	private val panel: CaptureController,
	private val button: TextView,
	private val host: Navigator,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Taps are ignored while a save is running.
        if (state.loading) return
        // If removeSource returns a view, the panel scrolls to it and nothing is submitted.
        val first = ui.removeSource()
        if (first != null) {
            panel.scrollToBottom(first)
            return
        }
        state.loading = true
        button.isEnabled = false
        button.alpha = 0.5f
        button.text = "Saving\u2026"
        (panel.cache as LinearLayout).removeAllViews()
        val data = ui.values
        // The request id is created once and kept in state.body, so repeated saves of this page
        // send the same id.
        var requestId = state.body as String?
        if (requestId == null) {
            requestId = ActivityService.newRandomId()
            state.body = requestId
        }
        val planDirectory = File((panel.source as Context).filesDir, "plan_plans")
        planDirectory.mkdirs()
        host.scope.launch {
            submitPlan(state, host, requestId, data, planDirectory, panel, button, ui)
        }
    }
}
