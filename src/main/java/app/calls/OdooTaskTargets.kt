package app.calls

import app.capture.model.OdooClient
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.guide.ModelInfo
import app.sync.OperationKeyField
import app.ui.Navigator
import app.ui.TourPage
import org.json.JSONArray
import org.json.JSONObject

// Members the kinds of OdooTask read on classes that name them otherwise.

/** Where the tracker's lookups read Odoo: the current session's client. */
internal val CallStateTracker.client: LookupSource get() = OdooModelSource(SessionManager.instance.client(), false)

/** The field names the bundle carries. */
internal val StateBundle.extras: List<String> get() = items.filterIsInstance<String>()

/** The step of the tour on screen, from 0. */
internal var TourPage.step: Int
    get() = stepIndex
    set(value) { stepIndex = value }

/** The tour the page walks through. */
internal val TourPage.guide: ModelInfo get() = tour

/** The tour's steps. */
internal val ModelInfo.steps get() = extra

/** Closes the tour after its last step. */
internal fun TourPage.finish(host: Navigator) = host.back()

/** Every record whose [field] carries the operation key [key] (the saved marker, matched with ilike). */
internal fun SaveHelper.keyDomain(field: OperationKeyField, key: String): JSONArray =
    JSONArray().put(JSONArray().put(field.name).put("ilike").put(key))

/** How many records, archived ones and those of other companies included, carry the operation key. */
internal fun SaveHelper.countKeyed(client: OdooClient, field: OperationKeyField, key: String): Int =
    (client.callKw(
        field.model, "search_count", JSONArray().put(keyDomain(field, key)),
        JSONObject().put("context", JSONObject().put("active_test", false).put("mco_scope", "every")),
    ) as? Number)?.toInt() ?: 0
