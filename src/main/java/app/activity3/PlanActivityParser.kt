package app.activity3

import app.activity.optFirstInt
import app.activity.optIntList
import app.activity.optPairString
import app.activity.optStringOrEmpty
import org.json.JSONObject

/** Builds an [Activity2] from a server activity row. Template names come from
 *  [typeNameById], falling back to "#id". */
object PlanActivityParser {
    /**
     * timeZone is the assignee's zone (res.users.tz), kept on the activity for its due dates.
     */
    fun parseActivity(obj: JSONObject, typeNameById: Map<Int, String>, timeZone: String): Activity2 {
        // canWrite is false only when can_write is exactly false, so a missing key counts as
        // writable. A template id missing from typeNameById shows as "#id", for example "#7".
        // stateCode only counts the attachment ids.
        return Activity2(
            id               = obj.optInt("id"),
            resModel         = obj.optStringOrEmpty("res_model"),
            resId            = obj.optInt("res_id"),
            resName          = obj.optStringOrEmpty("res_name"),
            activityTypeId   = obj.optFirstInt("activity_type_id"),
            activityTypeName = obj.optPairString("activity_type_id"),
            // Fall back to "default" when no category is set.
            activityCategory = obj.optStringOrEmpty("activity_category").ifEmpty { "default" },
            icon             = obj.optStringOrEmpty("icon"),
            summary          = obj.optStringOrEmpty("summary"),
            noteHtml         = obj.optStringOrEmpty("note"),
            dueDate          = obj.optStringOrEmpty("date_deadline"),
            userId           = obj.optFirstInt("user_id"),
            createUid        = obj.optPairString("user_id"),
            createUserName   = obj.optPairString("create_uid"),
            createdAt        = obj.optStringOrEmpty("create_date"),
            writtenAt        = obj.optStringOrEmpty("write_date"),
            calendarEventId  = obj.optFirstInt("calendar_event_id"),
            requestPartnerId = obj.optPairString("calendar_event_id"),
            chainingType     = obj.optStringOrEmpty("chaining_type"),
            automated        = obj.optBoolean("automated"),
            mailTemplateIds  = obj.optPairString("request_partner_id"),
            canWrite         = obj.opt("can_write") != false,
            stateCode        = obj.optIntList("attachment_ids").size,
            attachmentIds    = obj.optIntList("mail_template_ids").map { id ->
                typeNameById[id] ?: "#$id"
            },
            serverState    = obj.optStringOrEmpty("state"),
            timeZone             = timeZone
        )
    }
}
