/*
 * Maps capture type ids to display labels and Odoo model names, undoes a freshly logged follow-up
 * activity through an OdooClient, and hands out one shared RuleValidator. The undo checks the time
 * window and logs in if needed. It then searches mail.activity for the logged activity, unlinks it
 * only on a single hit and returns the message to show the user.
 */
package app.rules

import android.content.Context
import app.capture.model.OdooClient
import app.dispatch.OdooSyncHelper
import app.odoo.sync2.OdooAdapter
import app.rules.RuleValidator as Refresher
import outbox.DraftUtils.jsonArray
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class OdooActivityHelper {
    companion object {
        /**
         * Unknown ids fall back to the id with its first letter upper-cased, so invoice gives
         * Invoice.
         */
        fun displayName(typeId: String) = when (typeId) {
            "todo" -> "To-do"; "meeting" -> "Meeting"; "contact" -> "Contact"; "lead" -> "Lead"
            "activity" -> "Activity"; "ticket" -> "Ticket"; "applicant" -> "Applicant"; "note" -> "Note"
            "task" -> "Task"; else -> typeId.replaceFirstChar { it.uppercase() }
        }

        // Odoo model behind a capture type, or null when there is none.
        fun odooModel(typeId: String): String? = when (typeId) {
            "applicant" -> "hr.applicant"
            "ticket" -> "helpdesk.ticket"
            "lead" -> "crm.lead"
            "task", "todo" -> "project.task"
            "meeting" -> "calendar.event"
            "contact" -> "res.partner"
            else -> null
        }

        // Removes a just-logged activity: only within 8 seconds of logging and only when exactly one matches.
        fun undoFollowUp(client: OdooClient, model: String, id: Int, typeName: String, logAt: Long): String {
            // The window is 0 to 8000 ms inclusive, so a logAt in the future is rejected too.
            if ((System.currentTimeMillis() - logAt !in 0L..8000L)) return "Too late to undo. Delete the activity in Odoo if you do not want it."
            // A uid of 0 is taken as not logged in. The search below filters on client.uid, so
            // login must come first.
            if (client.uid == 0) client.login()
            // Activities created from two seconds before the log time on.
            val since = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(logAt - 2000L))
            // The create_date bound is formatted in UTC as yyyy-MM-dd HH:mm:ss. A limit of 3 rows
            // is enough to tell one match from several.
            val rows = client.searchRead(
                "mail.activity",
                JSONArray()
                    .put(jsonArray("res_model", "=", model))
                    .put(jsonArray("res_id", "=", id))
                    .put(jsonArray("create_uid", "=", client.uid))
                    .put(jsonArray("summary", "=", typeName))
                    .put(jsonArray("create_date", ">=", since)),
                listOf("id"), 3
            )
            // optInt returns 0 for a row without an id.
            val ids = (0 until rows.length()).map { rows.getJSONObject(it).optInt("id") }
            val result = when (ids.size) {
                0 -> NumberedLabel(0, "The follow-up was not found any more. Nothing was changed.")
                1 -> NumberedLabel(ids[0], "Follow-up removed.")
                else -> NumberedLabel(0, "More than one activity matches, so nothing was removed. Delete it in Odoo.")
            }
            // Index 0 marks both the not-found and the ambiguous outcome, so unlink runs only for
            // a single match.
            if (result.index > 0) {
                // unlink takes its ids as one positional argument, so the id sits in a list nested
                // inside a list.
                client.callKw("mail.activity", "unlink", jsonArray(jsonArray(result.index)), JSONObject(), true)
            }
            return result.text
        }
    }

    /**
     * Double-checked locking on the RuleValidator class keeps one shared instance in
     * Refresher.instance even when two threads call this at once.
     */
    fun getInstance(ctx: Context): Refresher {
        return Refresher.instance ?: synchronized(Refresher::class.java) {
            Refresher.instance ?: Refresher(OdooSyncHelper(15, OdooAdapter(ctx, 15))).also { Refresher.instance = it }
        }
    }
}
