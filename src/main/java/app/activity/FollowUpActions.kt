package app.activity

import app.activity3.FollowUpStatus
import app.activity3.PlanStatusEntry
import app.capture.model.OdooClient
import outbox.DraftUtils

/** What the My Day list says and does about a follow-up it just scheduled. */
object FollowUpActions {
    /** The line shown after scheduling: what happened, and the day as [formatDate] words it. */
    @JvmStatic fun describeResult(entry: PlanStatusEntry, formatDate: (Any?) -> Any?): String {
        val day = formatDate(entry.dueDate)?.toString().orEmpty()
        return when (entry.status) {
            FollowUpStatus.MOVED -> "Follow-up moved to $day"
            FollowUpStatus.ALREADY_THERE -> "Follow-up already set for $day"
            else -> "Follow-up set for $day"
        }
    }

    /**
     * Takes back a follow-up of record [resId] of [model]: an activity this save created is
     * deleted; a moved or existing one stays (the entry keeps no earlier deadline).
     */
    @JvmStatic fun undoFollowUp(client: OdooClient, entry: PlanStatusEntry, model: String, resId: Int) {
        val activityId = entry.pendingCount
        if (activityId <= 0 || model.isEmpty() || resId <= 0) return
        when (entry.status) {
            FollowUpStatus.CREATED ->
                client.callWrite("mail.activity", "unlink", DraftUtils.jsonArray(DraftUtils.jsonArray(activityId)))
            else -> Unit
        }
    }
}
