package app.leads

import app.capture.model.SessionManager
import app.odoo.sync.writeStage

/** The CRM leads of the signed-in Odoo, as the stage picker changes them. */
class LeadStore {
    /** Moves lead [id] to [stage]. */
    fun update(id: Int, stage: LeadStage) = writeStage(SessionManager.client(), "crm.lead", id, stage.id)
}
