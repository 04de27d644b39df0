/*
 * Holds one completed activity as read back from a stored plan snapshot. PlanUtils.parsePlan
 * passes each object of the "done" array to fromStored, and the read-only properties return the
 * same constructor values under the slot names the stored plan uses.
 */
package app.activity3

import app.activity.optFirstInt
import app.activity.optPairString
import app.activity.optStringOrEmpty
import org.json.JSONObject

/** A completed activity. */
data class DoneActivity(
    val id: Int, val resId: Int, val activityTypeName: String?,
    val info: String?, val summary: String, val feedback: String,
    val resModel: String, val userId: Int, val resName: String,
    val doneAt: String,
    val messageType: String?
) {
    // The fields under the names the stored plan (PlanCache) uses, as MarkDoneAction fills the
    // slots: type id, type name, category, ..., record id, ..., author.
    val type: Int get() = resId
    val typeName: String? get() = activityTypeName
    val category: String? get() = info
    /**
     * recordId returns userId, which fromStored fills from the first int of "author_id".
     */
    val recordId: Int get() = userId
    val doneBy: String? get() = messageType

    companion object {
        /**
         * The result is never null here, so PlanUtils.parseList drops an entry only if one of
         * these reads throws. Missing keys fall back to optInt's 0 and to the helpers' defaults.
         */
        internal fun fromStored(o: JSONObject): DoneActivity? {
            return DoneActivity(
                id           = o.optInt("id"),
                resId        = o.optInt("data"),
                activityTypeName = optPairString("mail_activity_id", o),
                info    = o.optStringOrEmpty("date"),
                summary      = o.optStringOrEmpty("subject"),
                feedback     = o.optStringOrEmpty("parent_id"),
                resModel     = o.optStringOrEmpty("model"),
                userId       = o.optFirstInt("author_id"),
                resName      = optPairString("author_id", o),
                doneAt       = o.optStringOrEmpty("create_date"),
                messageType  = o.optStringOrEmpty("message_type")
            )
        }
    }
}
