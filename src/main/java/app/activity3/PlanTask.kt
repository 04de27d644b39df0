/*
 * Models a project task as read back from a stored plan. It adds helpers that derive its deadline
 * date, a done flag and a readable state label. PlanUtils.parsePlan feeds each object of the
 * "tasks" array to fromStored. The alias properties return the same constructor values under the
 * names PlanCache uses.
 */
package app.activity3

import app.activity.optFirstInt
import app.activity.optPairString
import app.activity.optPairStringList
import app.activity.optStringOrEmpty
import app.velmelor.DeadlineCalendar
import org.json.JSONObject
import java.time.LocalDate

data class PlanTask @JvmOverloads constructor(
    val id: Int,
    val name: String,
    val projectId: Int,
    val projectName: String?,
    val stageId: Int,
    val stageName: String,
    val deadline: String,           // date_deadline
    val priority: String,
    val state: String,              // "01_in_progress" / "04_waiting_normal" / "1_done" / "1_canceled" / etc
    val tagNames: List<String>?,
    val assigneeNames: List<String>?,
    val partnerName: String?,
    val parentName: String?,
    val descriptionHtml: String,
    val planned: Double,            // planned_hours
    val childCount: Int = 0         // subtask_count, where the server has it
) {
    /** The deadline parsed with the given calendar. */
    fun deadlineDate(info: DeadlineCalendar): LocalDate? = info.parseDate(deadline)
    /**
     * Cancelled tasks count as done too, so "1_canceled" also gives true.
     */
    val isDone: Boolean get() = state == "1_done" || state == "1_canceled"
    /**
     * Listed codes map to fixed English labels, for example "04_waiting_normal" gives "Waiting".
     * Any other code, including an empty state, is returned unchanged.
     */
    val stateLabel: String get() = when (state) {
        "01_in_progress" -> "In progress"
        "02_changes_requested" -> "Changes requested"
        "03_approved" -> "Approved"
        "1_done" -> "Done"
        "1_canceled" -> "Cancelled"
        "04_waiting_normal" -> "Waiting"
        else -> state
    }

    // The fields under the names the stored plan (PlanCache) uses.
    val tags: List<String>? get() = tagNames
    val assignees: List<String>? get() = assigneeNames
    val customer: String? get() = partnerName
    val parent: String? get() = parentName
    val description: String get() = descriptionHtml
    val plannedHours: Double get() = planned

    companion object {
        /**
         * The server field names for a task; tag_ids and user_ids are the fields whose names
         * fromStored flattens into tagNames and assigneeNames.
         */
        val TASK_FIELD_NAMES = listOf(
            "name", "project_id", "stage_id", "date_deadline", "priority",
            "state", "tag_ids", "user_ids", "partner_id", "parent_id",
            "description"
        )

        /**
         * A task is returned for any object. Missing strings fall to the helpers' defaults, and
         * planned becomes NaN when "planned_hours" is absent, since that is org.json's optDouble
         * default.
         */
        internal fun fromStored(o: JSONObject): PlanTask? {
            return PlanTask(
                id           = o.optInt("id"),
                name         = o.optStringOrEmpty("name"),
                projectId    = o.optFirstInt("project_id"),
                projectName  = o.optPairString("project_id"),
                stageId      = o.optFirstInt("stage_id"),
                stageName    = o.optPairString("stage_id"),
                deadline     = o.optStringOrEmpty("date_deadline"),
                priority     = o.optStringOrEmpty("priority"),
                state        = o.optStringOrEmpty("state"),
                tagNames     = o.optPairStringList("tag_ids"),
                assigneeNames = o.optPairStringList("user_ids"),
                partnerName  = o.optPairString("partner_id"),
                parentName   = o.optPairString("parent_id"),
                descriptionHtml = o.optStringOrEmpty("description"),
                planned      = o.optDouble("planned_hours")
            )
        }
    }
    /** [priority] under the name the tasks tab's star toggle reads. */
    val priority2: String get() = priority
}
