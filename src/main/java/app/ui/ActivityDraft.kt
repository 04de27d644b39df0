package app.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.activity3.Activity2
import app.activity3.ActivityRequest
import app.activity3.ActivityService
import app.util.ButtonFactory
import kotlinx.coroutines.launch
import java.io.File

/**
 * An activity on record [recordId] of [model] ([recordName]): a new one, prefilled from [suggestion],
 * is scheduled; the open [activity] is marked done, or done with the next one planned. Each save
 * runs through ScheduleActivityContinuation (case 0) and its outcome shows in the log ([c]).
 * [origin] names the screen that opened the draft.
 */
internal class ActivityDraft(
    val model: String?,
    val recordId: Int,
    val recordName: String?,
    val suggestion: ActivityRequest?,
    val activity: Activity2?,
    val origin: String? = null,
) : Page() {
    lateinit var host: Navigator
    lateinit var c: ActivityConversation
    var saving = false
    var busyLabel = ""
    var saved = false
    private val buttons = ArrayList<View>()
    private var busyLine: TextView? = null

    override fun getTitle(): String = recordName ?: "Activity"

    override fun build(p0: Navigator): View {
        host = p0
        val ctx = p0.context
        c = ActivityConversation(ctx)
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(TextView(ctx).apply { text = listOfNotNull(recordName, activity?.summary).joinToString(": ") })
        val summary = EditText(ctx).apply { hint = "Summary"; setText(suggestion?.summary ?: activity?.summary.orEmpty()) }
        val due = EditText(ctx).apply { hint = "YYYY-MM-DD"; setText(suggestion?.dueDate.orEmpty()) }
        val note = EditText(ctx).apply { hint = "Note"; setText(suggestion?.note.orEmpty()) }
        if (activity == null) {
            body.addView(summary)
            body.addView(due)
        }
        body.addView(note)
        val modes = if (activity == null) listOf("Schedule" to ActivityMode.SCHEDULE)
            else listOf("Mark as done" to ActivityMode.MARK_DONE, "Done & schedule next" to ActivityMode.DONE_AND_NEXT)
        buttons.clear()
        for ((label, mode) in modes) {
            val button = ButtonFactory.primaryButton(ctx, label) {
                val request = ActivityRequest(summary.text.toString().trim(), due.text.toString().trim(), suggestion?.activityType, suggestion?.assignee, note.text.toString())
                save(request, mode)
            }
            buttons.add(button)
            body.addView(button)
        }
        busyLine = TextView(ctx).also { body.addView(it) }
        body.addView(c.messages)
        updateButtons()
        return ScrollView(ctx).apply { addView(body) }
    }

    private fun save(request: ActivityRequest, mode: ActivityMode) {
        saving = true
        busyLabel = "Saving\u2026"
        updateButtons()
        val planId = ActivityService.newPlanId()
        val file = File(host.context.cacheDir, "activity_$planId")
        host.scope.launch(block = ScheduleActivityContinuation(this, planId, request, emptyMap<String, Any?>(), file, mode, ActivityOptions(null), 0))
    }

    /** The save buttons while nothing is saving and the draft is not saved yet, and the busy line. */
    fun updateButtons() {
        for (button in buttons) button.isEnabled = !saving && !saved
        busyLine?.text = busyLabel
    }

    /** Back to the screen before, once the outcome has been shown for a moment. */
    fun closeAfterSuccess() {
        c.messages.postDelayed({ host.back() }, 1500L)
    }
}
