package app.tasks2

class OdooModels(
    val title: String,
    val taskModel: String?,
    val leadModel: String?,
) {
    /**
     * The no-argument form fills all three with Odoo model names.
     */
    constructor() : this("mail.activity", "project.task", "crm.lead")
}
