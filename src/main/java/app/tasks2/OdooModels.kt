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

    /** The task and lead models under the names My day's digest checks them by. */
    val tasks: String? get() = taskModel
    val leads: String? get() = leadModel
}
