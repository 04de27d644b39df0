/*
 * Callback for an activity panel that acts on the typed input by kind: 0 parses a date and
 * reschedules, 1 runs an ActionLambda2 with a done message, and any other kind starts doneNext on
 * the host scope once, guarded by panel.inFlight.
 */
package app.ui

import android.widget.EditText
import app.activity3.Activity2
import app.activity3.ActivityRepository
import app.calls.ActionLambda2
import app.dispatch3.Coroutines
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileSource(
    val panel: ActivityPanel,
    val activity: Activity2,
    val input: EditText,
    val kind: Int
) : () -> Unit {

  override fun invoke() {
    when (kind) {
      0 -> {
        // The trimmed text must be an ISO yyyy-MM-dd date; blank or malformed input gives null and
        // only a hint title.
        val parsed = runCatching { LocalDate.parse(input.text.toString().trim()) }.getOrNull()
        if (parsed == null) panel.host.setTitle("Use the date format YYYY-MM-DD.")
        else panel.rescheduleTo(activity, parsed)
      }
      1 -> {
        val action = ActionLambda2(activity, 7, input)
        panel.runAction("Marked done. A note was added to the chatter.", action)
      }
      else -> {
        if (!panel.inFlight) {
          // Set before launching so repeat taps do nothing; it stays set after success, since the
          // host then goes back.
          panel.inFlight = true
          val host0 = panel.host
          Coroutines.launch(host0.scope, null, { doneNext() }, 3)
        }
      }
    }
  }

  // Done, next: marks the activity done with the typed feedback through
  // action_feedback_schedule_next. Success goes back; a failure clears inFlight.
  private suspend fun doneNext() {
    runCatching {
      withContext(Dispatchers.IO) {
        ActivityRepository(panel.api()).feedbackAndScheduleNext(activity.id, input.text.toString())
      }
    }.onSuccess {
      panel.host.setTitle("Marked as done.")
      panel.host.back()
    }.onFailure {
      panel.inFlight = false
      panel.host.setTitle(it.message ?: "Something went wrong. Nothing was changed.")
    }
  }
}
