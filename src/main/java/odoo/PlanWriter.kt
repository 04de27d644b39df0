package odoo

import app.capture.model.OdooClient
import app.capture.model.PlanStore
import app.capture.model.SaveHelper

/** Writes one save plan to Odoo through [SaveHelper.save], handing each progress line to [progress]. */
object PlanWriter {
    fun write(client: OdooClient, plan: SavePlan, files: PlanStore, progress: (String) -> Unit) =
        SaveHelper.save(client, plan, files, progress)
}
