package odoo

import app.capture.model.ModelInfo
import app.capture.model.OdooModels

/** The record types the save screens name directly. */
object Models {
    /** Odoo's project tasks (the app's "task" type). */
    @JvmStatic val projectTask: ModelInfo get() = OdooModels.findModel("task")

    /** Odoo keeps opportunities and leads in one model. */
    const val OPPORTUNITY = "crm.lead"
    const val LEAD = "crm.lead"
}
