package shared

import app.capture.model.SessionManager
import app.company.CompanyContext
import app.dispatch.OdooHelper2
import app.odoo.sync.StageChoices

/** Odoo reads the context toolbar runs for a record of a company. */
object Backend {
    /** The record's current stage and the stages it can move to, read in [companyId]. */
    fun loadSection(recordId: Int, companyId: Int, model: String): Result<StageChoices> =
        OdooHelper2.fetchStageChoices(CompanyContext.applyCompany(SessionManager.instance.client(), companyId), model, recordId)
}
