package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import app.activity3.ActivityService
import app.calls.CaptureController
import java.io.File
import app.ui.SaveState as ScreenPage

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

/** The first field still to fill, the one the Save tap scrolls to instead of saving. */
private fun FormWidget.removeSource(): View? = getFirstInvalidView()

/** The form's values by field name. */
private val FormWidget.values: Map<String, Any?> get() = getValues()

/** Saves the task under [requestId] from [data] (plan folder [dir]) and shows the outcome under [button]. */
private suspend fun submitPlan(
    state: ScreenPage, host: Navigator, requestId: String?, data: Map<String, Any?>, dir: File,
    panel: CaptureController, button: TextView, ui: FormWidget,
) = TaskSaveCoroutine(saveState = state, page = host, taskName = requestId, cache = data, attachmentFile = dir,
    controller = panel, target = button, owner = ui).saveTask()
