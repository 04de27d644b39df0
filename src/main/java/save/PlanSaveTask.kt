package save

import app.capture.model.PlanStore
import history.HistoryCache
import odoo.SavePlan

/** Runs a save plan with the history cache and the plan store. */
interface PlanSaveTask {
    suspend fun run(plan: SavePlan, cache: HistoryCache, store: PlanStore): Any?
}
