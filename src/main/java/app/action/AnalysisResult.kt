package app.action

import android.app.Activity
import app.activity.FollowUpActions
import app.activity3.ActivityService
import app.capture.model.FollowUp
import app.capture.model.OdooErrors
import app.ui.Navigator
import java.time.LocalDate
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Schedules the follow-up chosen in the "+ Activity" dialog: on record [resId] of [model], due
 * [date], off the main thread; the outcome, with the day named relative to [today], shows as a
 * message. Picking again the same day moves that follow-up instead of adding another.
 */
class AnalysisResult(
    val activity: Activity,
    val navigator: Navigator,
    val model: String,
    val resId: Int,
    val date: LocalDate,
    val today: LocalDate,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stable key per record and day, so the same follow-up is not created twice
        val key = "qf" + Integer.toHexString(("follow|" + model + "|" + resId + "|" + today).hashCode()) + resId
        val result = withContext(Dispatchers.IO) {
            runCatching { ActivityService.createOrUpdateFollowUp(navigator.client, key, model, resId, FollowUp("Follow up", date.toString(), null, null, "")) }
        }
        navigator.showMessage(result.fold({ FollowUpActions.describeResult(it, DateTextMapper(1, today)) }, { OdooErrors.describeText(it) }))
    }
}
