package app.capture.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved state of one save step: its status, the record it made, the record it went to, what
 * was noted and checked, and the last error. Stored with short keys by [toJsonValue].
 */
class ChoiceValue(
    var status: StepStatus = StepStatus.PENDING,
    var recordId: Int = 0,
    var recordModel: String = "",
    var targetModel: String = "",
    val notes: MutableList<String> = mutableListOf(),
) {
    var targetId: Int = 0
    /** Whether the result was read back from Odoo; null when not checked. */
    var verified: Boolean? = null
    var linked: Boolean = false
    /** The request went out, so a failure may still have saved it. */
    var sent: Boolean = false
    var error: String = ""
    var errorCode: String = ""
    var duplicates: Int = 0
    var attempts: Int = 0

    /** The step's status under the name MappingFunction 12 reads. */
    val type: StepStatus get() = status

    fun toJsonValue(): JSONObject = JSONObject()
        .put("s", status.name).put("id", recordId).put("m", recordModel).put("e", targetModel)
        .put("w", JSONArray(notes)).put("v", verified ?: JSONObject.NULL).put("rc", linked)
        .put("dn", targetId).put("cm", sent).put("ec", error).put("om", errorCode)
        .put("oi", duplicates).put("at", attempts)

    /** The id of the record the step made, as ActivityService.runPlan counts it. */
    val count: Int get() = recordId
}
