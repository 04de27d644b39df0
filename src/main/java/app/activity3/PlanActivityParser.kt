package app.activity3

import app.activity.optFirstInt
import app.activity.optIntList
import app.activity.optPairString
import app.activity.optStringOrEmpty
import org.json.JSONObject

/** Builds a [PlanActivity] from a server activity row. Template names come from
 *  [typeNameById], falling back to "#id". */
object PlanActivityParser {
    /**
     * ownerName becomes allocatedUserName on every activity, whatever user_id says.
     */
    fun parseActivity(obj: JSONObject, typeNameById: Map<Int, String>, ownerName: String): PlanActivity {
        // canWrite is false only when can_write is exactly false, so a missing key counts as
        // writable. A template id missing from typeNameById shows as "#id", for example "#7".
        // attachmentCount only counts the ids.
        return PlanActivity(
            id               = obj.optInt("id"),
            resModel         = obj.optStringOrEmpty("res_model"),
            resId            = obj.optInt("res_id"),
            resName          = obj.optStringOrEmpty("res_name"),
            activityTypeId   = obj.optFirstInt("activity_type_id"),
            activityTypeName = obj.optPairString("activity_type_id"),
            // Fall back to "default" when no category is set.
            category         = obj.optStringOrEmpty("activity_category").ifEmpty { "default" },
            icon             = obj.optStringOrEmpty("icon"),
            summary          = obj.optStringOrEmpty("summary"),
            note             = obj.optStringOrEmpty("note"),
            dueDate          = obj.optStringOrEmpty("date_deadline"),
            assigneeId       = obj.optFirstInt("user_id"),
            assigneeName     = obj.optPairString("user_id"),
            createUserName   = obj.optPairString("create_uid"),
            createDate       = obj.optStringOrEmpty("create_date"),
            writeDate        = obj.optStringOrEmpty("write_date"),
            calendarEventId  = obj.optFirstInt("calendar_event_id"),
            calendarEventName = obj.optPairString("calendar_event_id"),
            chainingType     = obj.optStringOrEmpty("chaining_type"),
            automated        = obj.optBoolean("automated"),
            requestPartnerName = obj.optPairString("request_partner_id"),
            canWrite         = obj.opt("can_write") != false,
            attachmentCount  = obj.optIntList("attachment_ids").size,
            templateNames    = obj.optIntList("mail_template_ids").map { id ->
                typeNameById[id] ?: "#$id"
            },
            state          = obj.optStringOrEmpty("state"),
            allocatedUserName    = ownerName
        )
    }
}
