/*
 * Defines the CRM form fields for each record type and drops the company field while companyHidden
 * yields true. fieldsForType picks a fixed list for the type, then filters it through isShown.
 */
package app.rules

import app.calls.ValueSupplier

object CrmFields {
    val stage = FieldDef("stage_id", "Stage", false)
    val salesperson = FieldDef("user_id", "Salesperson", false)
    val salesTeam = FieldDef("team_id", "Sales team", false)
    val source = FieldDef("source_id", "Source", false)
    val medium = FieldDef("medium_id", "Medium", false)
    val tags = FieldDef("tag_ids", "Tags", true)
    val company = FieldDef("company_id", "Company", false)

    /** Follow-up settings, keyed with a leading '@'. */
    val followUpFields = listOf(
        FieldDef("@activity_type", "Follow-up type", false),
        FieldDef("@gap_days", "Follow-up after", false)
    )

    /**
     * Invoked on every isShown call and cast to Boolean, so it must yield a Boolean.
     */
    val companyHidden = ValueSupplier(28)

    // The company field is left out while companyHidden yields true
    private fun isShown(field: FieldDef) =
        !(field.fieldName == company.fieldName && (companyHidden() as Boolean))

    fun fieldsForType(typeId: String): ArrayList<FieldDef> {
        val own: List<FieldDef> = when (typeId) {
            "lead" -> listOf(stage, salesperson, salesTeam, source, medium, tags, company)
            "task", "todo" -> listOf(FieldDef("project_id", "Project", false), stage, FieldDef("user_ids", "Assignees", true), tags, company)
            "contact" -> listOf(FieldDef("category_id", "Tags", true), salesperson, company)
            "ticket" -> listOf(salesTeam, salesperson, FieldDef("ticket_type_id", "Ticket type", false), tags, stage)
            "applicant" -> listOf(FieldDef("job_id", "Job position", false), stage, FieldDef("user_id", "Recruiter", false), source, FieldDef("categ_ids", "Tags", true), company)
            else -> emptyList()
        }
        // The filter compares field names, so any field named company_id is dropped; each call
        // returns a new list.
        return ArrayList(own.filter(::isShown))
    }

    /** Whether the form learning tracks [field]: every field a type shows, and the follow-up pseudo-fields. */
    fun isFollowUpField(field: FieldDef): Boolean = field in followUpFields || !field.fieldName.startsWith("@")
}
