/*
 * Converts form values between the shapes used for submission and for drafts. Booleans are stored
 * as the strings "1" and "0". The typed NoteBundle under _odoo_vals is either dropped or replaced
 * by its text under _odoo_json. buildFollowUp packs the follow-up flags into a DraftData.
 */
package app.util

import app.domain2.NoteBundle
import app.ui.FollowUpInput
import outbox.DraftData
import com.synoria.capture.assist.TextHelpers
import java.util.LinkedHashMap

/** Form submission value helpers. */
object FormValues {
    fun boolToString(b: Boolean): String = if (b) "1" else "0"

    /**
     * Any stored string other than "1" reads as false, and a missing key gives default. A
     * non-String value fails the cast.
     */
    fun getBoolean(values: Map<String, Any>, key: String, default: Boolean): Boolean =
        (values[key] as String?)?.let { it == "1" } ?: default

    fun withJsonPayload(values: Map<String, Any>): LinkedHashMap<String, Any> {
        // If the value is missing or not a NoteBundle, no _odoo_json entry is added.
        val typed = values["_odoo_vals"] as? NoteBundle
        return LinkedHashMap<String, Any>(withoutJsonPayload(values)).apply {
            typed?.let { put("_odoo_json", it.values.toString()) }
        }
    }

    /**
     * Because the result is a LinkedHashMap, the remaining keys keep their original order.
     */
    fun withoutJsonPayload(values: Map<String, Any>): LinkedHashMap<String, Any> =
        values.filterTo(LinkedHashMap()) { it.key != "_odoo_vals" }

    /**
     * Builds a draft from the form values plus the follow-up, calendar and trail flags.
     */
    fun buildFollowUp(
        draftId: String, typeId: String, formValues: Map<String, Any>, followUp: FollowUpInput, text: String,
        status: String?, version: Long, localState: String?, syncFailed: Boolean, deleted: Boolean
    ): DraftData = DraftData(
        draftId,
        typeId,
        withoutJsonPayload(formValues),
        mapOf(
            "fu_on" to boolToString(followUp.enabled),
            "fu_summary" to followUp.summary,
            "fu_due" to followUp.dueDate,
            "fu_type" to (followUp.selectedType?.let { TextHelpers.join(it.recordId, ":", it.recordName) } ?: ""),
            "cal_on" to boolToString(followUp.calendarEnabled),
            "gt_on" to boolToString(followUp.reliableEnabled),
            "xt_source" to boolToString(followUp.xtrailSourceEnabled),
            "xt_embed" to boolToString(followUp.xtrailEmbedEnabled),
            "xt_log" to boolToString(followUp.xtrailLogEnabled),
            "tr_on" to boolToString(followUp.trailEnabled)
        ),
        text, status, version, localState.orEmpty(), syncFailed, 0L, 0L, false, deleted
    )
}
