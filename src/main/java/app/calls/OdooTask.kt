package app.calls

import android.view.View
import android.widget.EditText
import android.widget.TextView

import app.cache.MemoryCache
import app.calendar.CalendarEvent
import app.calendar.EventUtils
import app.domain2.OdooFormClient
import app.domain2.OnchangeResult
import app.form.AppSettings
import outbox.DraftUtils
import app.ui.CalendarOptionsView
import app.ui.ChecklistItem
import app.ui.HelpScreen
import app.ui.OnboardingTracker
import app.ui.Navigator
import app.ui.PermissionChecker
import app.ui.ValueOrError
import app.util.ShortcutBuilder
import app.util.SetupRows.runSetupAction as openChecklistStep

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.launch

import org.json.JSONObject

// One action with its captured values; kind selects which body runs.
class OdooTask(
    val f0: Any?, val f1: Any?, val f2: Any?, val f3: Any?, val f4: Any?, val f5: Any?,
    val kind: Int,
) : () -> Any? {

    /**
     * Kind 10 has no branch of its own and falls to the else branch, which expects formClient in
     * f0, model in f1 and cacheKey in f2.
     */
    internal constructor(
        cacheKey: String,
        formClient: OdooFormClient,
        model: String,
        values: JSONObject,
        changed: List<*>,
        spec: JSONObject,
    ) : this(formClient, model, cacheKey, values, changed, spec, 10)

    /**
     * The casts are unchecked, so a slot holding the wrong type for its kind fails here with
     * ClassCastException, not at construction. Kind 1 returns the postBatch result and the else
     * branch returns the OnchangeResult. Every other kind returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        3 -> {
            val title = f0 as EditText
            val members = f1 as EditText
            val phone = f2 as EditText
            val keywords = f3 as EditText
            val status = f4 as TextView
            val screen = f5 as HelpScreen
            val built = ShortcutBuilder.buildShortcut(
                null, title.text.toString(), null, members.text.toString(), phone.text.toString(),
                keywords.text.toString().split(','),
            )
            val custom = built.item
            if (custom == null) {
                status.text = built.message
                status.setTextColor(screen.kit.colors.errorText)
            } else {
                val launcher = AppSettings.settings.launcher
                val shortcuts = launcher.shortcuts
                // The limit is checked on the current size, so at 50 even a shortcut whose id is
                // already present is refused.
                val added = if (shortcuts.size >= 50) {
                    ValueOrError(launcher, "At most 50 shortcuts.")
                } else {
                    // A shortcut with the same id is dropped and the new one is appended at the
                    // end.
                    ValueOrError(launcher.copy(custom = shortcuts.filter { it.id != custom.id } + custom), null)
                }
                val error = added.error
                if (error != null) {
                    status.text = error
                    status.setTextColor(screen.kit.colors.errorText)
                } else {
                    screen.updateLauncher { added.value }
                }
            }
            Unit
        }
        4 -> {
            val titleInput = f0 as EditText
            val dateInput = f1 as EditText
            val startInput = f2 as EditText
            val endInput = f3 as EditText
            val source = f4 as CalendarEvent
            val view = f5 as CalendarOptionsView
            val status = view.problemLabel
            val title = titleInput.text.toString()
            val date = dateInput.text.toString()
            val startText = startInput.text.toString()
            val endText = endInput.text.toString()
            val result: Pair<CalendarEvent?, String?> = run {
                val day = try {
                    LocalDate.parse(date.trim())
                } catch (_: Exception) { return@run null to "Use the date format YYYY-MM-DD." }
                val candidateEvent = if (!startText.isBlank()) {
                    val startTime = DraftUtils.parseTime(startText)
                        ?: return@run null to "Use the time format HH:mm (for example 15:30)."
                    // A blank end means one hour after the start. An explicit end is taken as
                    // typed, and whether it falls before the start is left to validate.
                    val endTime = if (endText.isBlank()) startTime.plusHours(1)
                    else DraftUtils.parseTime(endText)
                    if (endTime == null) return@run null to "Use the time format HH:mm (for example 16:30)."
                    val s = LocalDateTime.of(day, startTime)
                    val e = LocalDateTime.of(day, endTime)
                    // This handles a blank end that wraps past midnight. For a start of 23:30,
                    // plusHours gives 00:30 on the same date, which is not after the start, so the
                    // end becomes the next day at 00:30.
                    val end = if (endText.isBlank() && !e.isAfter(s)) s.plusHours(1) else e
                    CalendarEvent(
                        source.id, title, s, end, false,
                        source.organizer, source.calendarId, source.attendees, source.reminders, "",
                    )
                } else {
                    // A blank start gives an all-day event that starts and ends at midnight of
                    // that day.
                    CalendarEvent(
                        source.id, title, day.atStartOfDay(), day.atStartOfDay(), true,
                        source.organizer, source.calendarId, source.attendees, source.reminders, "",
                    )
                }
                val validation = EventUtils.validate(candidateEvent)
                // Only the first validation message is shown.
                if (validation.isEmpty()) candidateEvent to null else null to validation.first()
            }
            val event = result.first
            if (event == null) {
                status.text = "Problem: " + (result.second ?: "")
                status.visibility = View.VISIBLE
            } else {
                val save = { view.saveEvent(source, event) }
                view.scope.launch { view.runSaving(save, false) }
            }
            Unit
        }
        6 -> {
            val check = f0 as (String) -> Boolean
            val item = f1 as ChecklistItem
            val page = f2 as Navigator
            val checker = f3 as PermissionChecker
            val tracker = f4 as OnboardingTracker
            val refresh = f5 as () -> Unit
            val id = item.key
            // The step is opened only while it is still unchecked. The list is refreshed either
            // way.
            if (!check(id)) openChecklistStep(page, id, checker, tracker)
            refresh()
            Unit
        }
        else -> {
            val cacheKey = f2 as String
            val formClient = f0 as OdooFormClient
            val model = f1 as String
            val values = f3 as JSONObject
            val changed = f4 as List<String>
            val spec = f5 as JSONObject
            var result = MemoryCache.get(300000L, cacheKey) as OnchangeResult?
            if (result == null) {
                // Onchange is called only on a cache miss, and the fresh result is stored under
                // the same key.
                result = formClient.onchangeWithFields(model, values, changed, spec)
                MemoryCache.put(result, cacheKey)
            }
            result
        }
    }
}
