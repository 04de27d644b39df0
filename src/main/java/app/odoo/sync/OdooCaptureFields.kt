/*
 * Resolves which server field supplies each logical role of a record kind, given the fields a
 * model actually reports. selectRecord walks the kind's model list and asks the supplied lookup
 * for each model's field names. It drops any fields the version profile marks absent for that
 * model, then, for every role, picks the first remaining candidate from the role's preference
 * list. The role tables below feed both selectRecord and candidateFields, which flattens them
 * without any lookup. A match yields a JsonFieldMap carrying the kind, the chosen model, the
 * role-to-field map and the profile.
 */
package app.odoo.sync

import app.domain.VersionProfile

internal object OdooCaptureFields {
    /**
     * Pairs each model that has a "tags" role in the tables below with a second model name; kinds
     * whose tables lack a tags role (partner, quote, invoice, event, activity) have no entry here.
     */
    val tagModels: Map<String, String> = mapOf(
        "crm.lead" to "crm.tag",
        "project.task" to "project.tags",
        "hr.applicant" to "hr.applicant.category",
        "helpdesk.ticket" to "helpdesk.tag",
    )

    /**
     * Models are tried in list order, so a list could hold fallbacks; every list here has one
     * model, and getValue in selectRecord throws for a kind with no entry.
     */
    private val searchModels: Map<RecordKind, List<String>> = mapOf(
        RecordKind.PARTNER to listOf("res.partner"),
        RecordKind.LEAD to listOf("crm.lead"),
        RecordKind.APPLICANT to listOf("hr.applicant"),
        RecordKind.TICKET to listOf("helpdesk.ticket"),
        RecordKind.TASK to listOf("project.task"),
        RecordKind.QUOTE to listOf("sale.order"),
        RecordKind.INVOICE to listOf("account.move"),
        RecordKind.EVENT to listOf("calendar.event"),
        RecordKind.ACTIVITY to listOf("mail.activity"),
    )

    /**
     * Returns the field map for the first model whose lookup gives a non-null field set, or null
     * when every lookup returns null. A non-null set always yields a map, even one with no roles
     * resolved.
     */
    fun selectRecord(
        kind: RecordKind,
        q: VersionProfile?,
        l: (String) -> Set<String>?,
    ): JsonFieldMap? {
        val models = searchModels.getValue(kind)
        for (model in models) {
            // A null from the lookup means this model is skipped, not that the whole call fails.
            var available = l(model) ?: continue
            // With no profile, or no absent entry for the model, the lookup's set is used as is.
            // An empty absent set only copies it.
            q?.absentFields?.get(model)?.let { absentFields ->
                available = if (absentFields.isEmpty()) {
                    available.toCollection(LinkedHashSet())
                } else {
                    // Example: applicant fields {email_from, candidate_email} with email_from
                    // absent leave candidate_email for the email role.
                    available.filterTo(LinkedHashSet()) { field -> field !in absentFields }
                }
            }
            // Insertion order follows the role table, so the map lists roles in the order they are
            // declared below.
            val selectedFields = LinkedHashMap<String, String>()
            for ((role, roleFields) in fieldMappings.getValue(kind)) {
                // The profile's assignee field is tried first, the other candidates after it.
                val resolvedFields = if (kind == RecordKind.TASK && role == "assignees" && q != null)
                    // The profile's field is prepended even if it is not one of the role's
                    // candidates; it is chosen only if available. Example: with both user_ids and
                    // user_id available, user_ids wins unless the profile names user_id.
                    listOf(q.taskAssigneeField) + roleFields.filterNot { it == q.taskAssigneeField }
                else
                    roleFields
                // A role with no available candidate is left out of the map rather than set to a
                // default.
                resolvedFields.firstOrNull { it in available }?.let { selectedFields[role] = it }
            }
            // Returns inside the loop, so later models in the list are never consulted once one
            // lookup succeeds.
            return JsonFieldMap(kind, model, selectedFields, q)
        }
        return null
    }

    /**
     * Each role maps to candidate field names in preference order; for example, "name" resolves to
     * display_name only when the name field is unavailable.
     */
    private val partnerFields = mapOf(
        "name" to listOf("name", "display_name"),
        "phone" to listOf("phone"),
        "mobile" to listOf("mobile", "phone_mobile"),
        "phoneSanitized" to listOf("phone_sanitized"),
        "email" to listOf("email"),
        "parent" to listOf("parent_id"),
        "children" to listOf("child_ids"),
        "company" to listOf("company_id"),
        "function" to listOf("function"),
        "user" to listOf("user_id"),
        "write" to listOf("write_date"),
        "isCompany" to listOf("is_company"),
    )

    private val leadFields = mapOf(
        "name" to listOf("name"),
        "contact" to listOf("contact_name"),
        "partnerName" to listOf("partner_name"),
        "partner" to listOf("partner_id"),
        "email" to listOf("email_from"),
        "phone" to listOf("phone"),
        "mobile" to listOf("mobile", "phone_mobile"),
        "phoneSanitized" to listOf("phone_sanitized"),
        "stage" to listOf("stage_id"),
        "revenue" to listOf("expected_revenue"),
        "prob" to listOf("probability"),
        "priority" to listOf("priority"),
        "user" to listOf("user_id"),
        "deadline" to listOf("date_deadline"),
        "currency" to listOf("company_currency"),
        "company" to listOf("company_id"),
        "type" to listOf("type"),
        "write" to listOf("write_date"),
        "prorated" to listOf("prorated_revenue"),
        "city" to listOf("city"),
        "active" to listOf("active"),
        "tags" to listOf("tag_ids"),
    )

    /**
     * Applicant roles prefer partner_* fields and fall back to candidate_* fields when those are
     * missing.
     */
    private val applicantFields = mapOf(
        "name" to listOf("partner_name", "candidate_name"),
        "subject" to listOf("name"),
        "partner" to listOf("partner_id"),
        "email" to listOf("email_from", "candidate_email"),
        "phone" to listOf("partner_phone", "candidate_phone"),
        "mobile" to listOf("partner_mobile", "candidate_mobile"),
        "job" to listOf("job_id"),
        "stage" to listOf("stage_id"),
        "user" to listOf("user_id"),
        "interviewers" to listOf("interviewer_ids"),
        "priority" to listOf("priority"),
        "company" to listOf("company_id"),
        "write" to listOf("write_date"),
        "status" to listOf("application_status"),
        "tags" to listOf("categ_ids"),
        "active" to listOf("active"),
    )

    private val ticketFields = mapOf(
        "name" to listOf("name"),
        "partner" to listOf("partner_id"),
        "partnerName" to listOf("partner_name"),
        "email" to listOf("partner_email", "email"),
        "phone" to listOf("partner_phone", "phone"),
        "stage" to listOf("stage_id"),
        "priority" to listOf("priority"),
        "sla" to listOf("sla_deadline"),
        "team" to listOf("team_id"),
        "user" to listOf("user_id"),
        "company" to listOf("company_id"),
        "write" to listOf("write_date"),
        "closed" to listOf("close_date"),
        "tags" to listOf("tag_ids"),
        "active" to listOf("active"),
    )

    /**
     * The assignees order here applies when no profile is given; with a profile, selectRecord
     * reorders it.
     */
    private val taskFields = mapOf(
        "name" to listOf("name"),
        "project" to listOf("project_id"),
        "stage" to listOf("stage_id"),
        "priority" to listOf("priority"),
        "deadline" to listOf("date_deadline"),
        "assignees" to listOf("user_ids", "user_id"),
        "partner" to listOf("partner_id"),
        "phone" to listOf("partner_phone"),
        "email" to listOf("email_from"),
        "state" to listOf("state", "kanban_state"),
        "isClosed" to listOf("is_closed"),
        "company" to listOf("company_id"),
        "write" to listOf("write_date"),
        "tags" to listOf("tag_ids"),
        "active" to listOf("active"),
    )

    private val quoteFields = mapOf(
        "name" to listOf("name"),
        "partner" to listOf("partner_id"),
        "state" to listOf("state"),
        "amount" to listOf("amount_total"),
        "validity" to listOf("validity_date"),
        "currency" to listOf("currency_id"),
        "company" to listOf("company_id"),
        "date" to listOf("date_order"),
        "write" to listOf("write_date"),
        "user" to listOf("user_id"),
    )

    /**
     * The type role prefers move_type and uses type only when move_type is unavailable.
     */
    private val invoiceFields = mapOf(
        "name" to listOf("name"),
        "partner" to listOf("partner_id"),
        "type" to listOf("move_type", "type"),
        "pay" to listOf("payment_state"),
        "residual" to listOf("amount_residual"),
        "total" to listOf("amount_total"),
        "due" to listOf("invoice_date_due"),
        "state" to listOf("state"),
        "currency" to listOf("currency_id"),
        "company" to listOf("company_id"),
        "write" to listOf("write_date"),
    )

    private val eventFields = mapOf(
        "name" to listOf("name"),
        "start" to listOf("start", "start_datetime"),
        "stop" to listOf("stop"),
        "allday" to listOf("allday"),
        "partners" to listOf("partner_ids"),
        "user" to listOf("user_id"),
        "write" to listOf("write_date"),
    )

    private val activityFields = mapOf(
        "resModel" to listOf("res_model"),
        "resId" to listOf("res_id"),
        "summary" to listOf("summary"),
        "type" to listOf("activity_type_id"),
        "deadline" to listOf("date_deadline"),
        "user" to listOf("user_id"),
        "resName" to listOf("res_name"),
        "note" to listOf("note"),
        "state" to listOf("state"),
        "category" to listOf("activity_category"),
        "icon" to listOf("icon"),
        "canWrite" to listOf("can_write"),
    )

    /**
     * Gives each kind its role table; like searchModels, getValue throws for a kind with no entry.
     */
    private val fieldMappings = mapOf(
        RecordKind.PARTNER to partnerFields,
        RecordKind.LEAD to leadFields,
        RecordKind.APPLICANT to applicantFields,
        RecordKind.TICKET to ticketFields,
        RecordKind.TASK to taskFields,
        RecordKind.QUOTE to quoteFields,
        RecordKind.INVOICE to invoiceFields,
        RecordKind.EVENT to eventFields,
        RecordKind.ACTIVITY to activityFields,
    )

    /** Every candidate field of [kind]'s roles: a field map built without asking the server. */
    fun candidateFields(kind: RecordKind): Set<String> = fieldMappings.getValue(kind).values.flatten().toSet()
}
