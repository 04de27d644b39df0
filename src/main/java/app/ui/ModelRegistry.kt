/*
 * Holds a fixed table of the fields to display for each supported Odoo model, plus small helpers
 * that turn raw JSON record values into display text. The table is built once, when the object is
 * first used. Each model maps to an ordered list of FieldSpec entries that pairs a field name with
 * a label and, where given, a kind. The helpers take values straight from org.json objects and
 * fall back to empty text or the record id when a name is missing.
 */
package app.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fields shown for each supported Odoo model, keyed by model name, and
 * helpers that turn record values into display text.
 */
object ModelRegistry {
    /**
     * Declared as Any, so callers must cast it to a map from model name to a list of FieldSpec.
     * Looking up an unlisted model returns null.
     */
    val registry: Any = run {
        // Stage, Owner and Company come first for crm.lead, project.task, helpdesk.ticket and
        // hr.applicant. The model-specific fields follow after them. res.partner, calendar.event
        // and mail.activity use their own lists without these shared fields. sale.order keeps
        // Owner and Company but drops Stage.
        val common = listOf(FieldSpec("stage_id", "Stage", FieldKind.RELATION), FieldSpec("user_id", "Owner", FieldKind.RELATION), FieldSpec("company_id", "Company", FieldKind.RELATION))
        mapOf(
            "crm.lead" to common + listOf(FieldSpec("partner_id", "Customer", FieldKind.RELATION), FieldSpec("partner_name", "Company name"), FieldSpec("contact_name", "Contact"), FieldSpec("phone", "Phone"), FieldSpec("email_from", "Email"), FieldSpec("expected_revenue", "Expected revenue", FieldKind.AMOUNT), FieldSpec("priority", "Priority", FieldKind.SELECTION), FieldSpec("date_deadline", "Deadline", FieldKind.DATETIME), FieldSpec("create_date", "Created", FieldKind.DATETIME), FieldSpec("description", "Notes", FieldKind.HTML)),
            "project.task" to common + listOf(FieldSpec("project_id", "Project", FieldKind.RELATION), FieldSpec("partner_id", "Customer", FieldKind.RELATION), FieldSpec("priority", "Priority", FieldKind.SELECTION), FieldSpec("date_deadline", "Deadline", FieldKind.DATETIME), FieldSpec("create_date", "Created", FieldKind.DATETIME), FieldSpec("description", "Description", FieldKind.HTML)),
            "helpdesk.ticket" to common + listOf(FieldSpec("partner_id", "Customer", FieldKind.RELATION), FieldSpec("partner_email", "Email"), FieldSpec("priority", "Priority", FieldKind.SELECTION), FieldSpec("create_date", "Created", FieldKind.DATETIME), FieldSpec("description", "Description", FieldKind.HTML)),
            "hr.applicant" to common + listOf(FieldSpec("job_id", "Job", FieldKind.RELATION), FieldSpec("partner_name", "Candidate"), FieldSpec("email_from", "Email"), FieldSpec("partner_phone", "Phone"), FieldSpec("priority", "Priority", FieldKind.SELECTION), FieldSpec("create_date", "Created", FieldKind.DATETIME), FieldSpec("description", "Notes", FieldKind.HTML)),
            "res.partner" to listOf(FieldSpec("company_id", "Company", FieldKind.RELATION), FieldSpec("parent_id", "Works at", FieldKind.RELATION), FieldSpec("function", "Job title"), FieldSpec("phone", "Phone"), FieldSpec("mobile", "Mobile"), FieldSpec("email", "Email"), FieldSpec("city", "City"), FieldSpec("comment", "Notes", FieldKind.HTML)),
            "calendar.event" to listOf(FieldSpec("user_id", "Owner", FieldKind.RELATION), FieldSpec("start", "Starts", FieldKind.DATETIME), FieldSpec("stop", "Ends", FieldKind.DATETIME), FieldSpec("location", "Location"), FieldSpec("description", "Description", FieldKind.HTML)),
            "mail.activity" to listOf(FieldSpec("activity_type_id", "Type", FieldKind.RELATION), FieldSpec("user_id", "Assigned to", FieldKind.RELATION), FieldSpec("date_deadline", "Due", FieldKind.DATETIME), FieldSpec("res_name", "About"), FieldSpec("note", "Note", FieldKind.HTML)),
            // Sale orders have no stages
            "sale.order" to common.filter { it.field != "stage_id" } + listOf(FieldSpec("partner_id", "Customer", FieldKind.RELATION), FieldSpec("state", "Status"), FieldSpec("amount_total", "Total", FieldKind.AMOUNT), FieldSpec("date_order", "Date", FieldKind.DATETIME))
        )
    }

    /** Name part of a many2one value ([id, name]), or empty. */
    fun nameOf(value: Any?): String = if (value is JSONArray) value.optString(1) else ""

    /** Record label: display name (or name) followed by the id, or only the id. */
    fun formatLabel(id: Int, json: JSONObject?): String {
        // optString returns an empty string for a missing key, and a null json also gives an empty
        // string here.
        var s = json?.optString("display_name") ?: ""
        // The plain name is used only when display_name is missing or blank.
        if (s.isBlank()) s = json?.optString("name") ?: ""
        // Odoo sends false for empty fields, and optString turns that into the text "false".
        // Because this check runs after the fallback, a display_name of false gives "#7" for id 7
        // even when a name exists.
        if (s == "false") s = ""
        // Id 7 with name "Acme" gives "Acme  #7", with two spaces before the id. With no usable
        // name it gives "#7".
        return if (s.isBlank()) "#$id" else "$s  #$id"
    }

    /**
     * The same three shared fields as the table's common list, plus the creation date, kept as a
     * separate list that does not depend on any model key.
     */
    val stageFields: List<FieldSpec> = listOf(FieldSpec("stage_id", "Stage", FieldKind.RELATION), FieldSpec("user_id", "Owner", FieldKind.RELATION), FieldSpec("company_id", "Company", FieldKind.RELATION), FieldSpec("create_date", "Created", FieldKind.DATETIME))
}
