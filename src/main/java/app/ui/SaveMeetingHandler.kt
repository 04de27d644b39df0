/*
 * Saves a meeting off the main thread and turns the outcome into rows on the capture form. run()
 * hands the save to a CalendarEventCreator on the IO dispatcher, which yields a Result holding a
 * plan result, the event read back and a source note. A failed or ineligible save leaves the save
 * button enabled as "Retry". An eligible one bumps ActivityCounter, shows what was read back,
 * turns the button into "Done" and adds an Undo link.
 */
package app.ui

import android.widget.TextView
import app.activity.ActivityCounter
import app.activity3.CalendarEvent
import app.activity3.PlanResult
import app.activity3.ServiceContainer
import app.calls.ActionTask5
import app.calls.CaptureController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveMeetingHandler(
    private val activity: NewMeetingScreen,
    private val host: Navigator,
    private val model: String,
    private val values: Map<String, Any?>,
    private val file: File,
    private val offline: Boolean,
    private val formView: CaptureController,
    private val modelInfo: ServiceContainer,
    private val mappings: List<Int>,
    private val extraFields: List<String>,
    private val saveButton: TextView,
    private val draftStore: FormWidget
) {

    suspend fun run() {
        // The CalendarEventCreator itself is the coroutine block, cast to a suspending
        // CoroutineScope lambda whose Result carries the triple.
        val result = withContext(
            Dispatchers.IO,
            CalendarEventCreator(
                host,
                activity,
                model,
                values,
                file,
                offline,
                formView,
                modelInfo,
                mappings,
                extraFields,
                null
            ) as suspend CoroutineScope.() -> Result<Triple<PlanResult, CalendarEvent?, String?>>
        )
        // Cleared before either outcome is shown, whether the save succeeded or not.
        activity.saving = false
        result.getOrNull()?.let { (saveResult, loaded, sourceNote) ->
            if (!saveResult.isEligible()) {
                formView.cache.addView(

                        formView.buildResultRow(
                            message = saveResult.resolveName()
                                ?: "Not saved.",
                            ok = false
                        )
                    )
                // When buildView returns a value, that value goes to scrollToBottom.
                draftStore.buildView(saveResult.resolveName())
                    ?.let(formView::scrollToBottom)
                // Enabled, fully opaque and labelled "Retry" so the user can save again.
                saveButton.isEnabled = true
                saveButton.alpha = 1f
                saveButton.text = "Retry"
            } else {
                // OdooSession.load copies this count into its counter after each load.
                ActivityCounter.count++
                formView.cache.addView(
                        formView.buildResultRow(

                                message = "Meeting saved in Odoo (#${saveResult.count}).",
                            ok = true

                                )
                    )
                // For example: "Read back from Odoo: Review · 2 attendee(s) · reminders: 15 min ·
                // Room 4". The reminders and location parts appear only when non-empty.
                if (loaded != null) {
                    formView.cache.addView(
                            formView.buildInfoRow(
                                    message = "Read back from Odoo: ${loaded.name} · ${loaded.partnerNames.size} attendee(s)" +
                                        (if (loaded.alarmNames.isNotEmpty()) " · reminders: ${
                                                loaded
                                                        .alarmNames
                                                        .joinToString(", ")
                                            }" else "") +
                                        (if (loaded.location.isNotEmpty()) " · ${loaded.location}" else "")
                                )
                        )
                }
                // The note row counts as ok unless its text starts with "Not added".
                if (sourceNote != null) {
                    formView.cache.addView(
                            formView.buildResultRow(

                                    message = sourceNote,
                                ok = !sourceNote.startsWith("Not added")

                                    )
                        )
                }
                saveButton.text = "Done"
                AssistantUi.setDimmed(saveButton, true)
                // After a save the button only navigates back.
                saveButton.setOnClickListener { host.back() }
                // Undo is wired to ActionTask5 with the host, modelInfo, this saveResult, the form
                // and mode 10.
                formView.cache.addView(
                        AssistantUi
                            .createClickableText(
                                    ctx = formView.source,
                                label = "Undo",
                                dark = false,
                                onClick = ActionTask5(
                                    host,
                                    modelInfo,
                                    saveResult,
                                    formView,
                                    10
                                ) )
                            .apply {
                        AssistantUi.setMargins(this, formView.source, top = 8)
                    }
                )
            }
        }
        // A failed Result gets its message from CaptureController.getErrorMessage and the same
        // "Retry" button state as an ineligible save.
        result.exceptionOrNull()?.let {
            formView.cache.addView(

                    formView.buildResultRow(
                        message = CaptureController.getErrorMessage(it),
                        ok = false
                    )
                )
            saveButton.isEnabled = true
            saveButton.alpha = 1f
            saveButton.text = "Retry"
        }
    }
}
