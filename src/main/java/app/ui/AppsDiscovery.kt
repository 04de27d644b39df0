package app.ui

import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.menu.ItemList
import app.nav.NavEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * [AppNavigator.launchTask]'s runner: reads the Odoo's top-level menus (with their xml ids and
 * actions) and installed modules, stores them as the navigation store's "apps_discovery" for the
 * current connection (the form MenuParser reads back), then hands [callback] an [ItemList] of the
 * launcher entries found with the names of those that are new, or null and the failure's text.
 */
internal class AppsDiscovery(
    private val navigator: AppNavigator,
    private val callback: (Any?, Any?) -> Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val store = navigator.navStore
        val before = store.getItems().map { it.id }.toSet()
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val client = SessionManager.client()
                val menus = client.searchRead("ir.ui.menu", JSONArray().put(JSONArray().put("parent_id").put("=").put(false)), listOf("name", "action"), 300)
                val ids = (0 until menus.length()).map { menus.getJSONObject(it).getInt("id") }
                // The menus' xml ids come from ir.model.data, as "module.name".
                val refs = client.searchRead(
                    "ir.model.data",
                    JSONArray().put(JSONArray().put("model").put("=").put("ir.ui.menu"))
                        .put(JSONArray().put("res_id").put("in").put(JSONArray(ids))),
                    listOf("module", "name", "res_id"),
                )
                val xmlids = HashMap<Int, Pair<String, String>>()
                for (i in 0 until refs.length()) {
                    val r = refs.getJSONObject(i)
                    xmlids[r.getInt("res_id")] = r.optString("module") to r.optString("module") + "." + r.optString("name")
                }
                val roots = JSONArray()
                for (i in 0 until menus.length()) {
                    val m = menus.getJSONObject(i)
                    val id = m.getInt("id")
                    // "action" is read as "ir.actions.act_window,123", or false.
                    val action = (m.opt("action") as? String)?.split(',')
                    roots.put(
                        JSONObject().put("id", id).put("name", m.optString("name"))
                            .put("xmlid", xmlids[id]?.second ?: "").put("module", xmlids[id]?.first ?: "")
                            .put("actionModel", action?.getOrNull(0)).put("actionId", action?.getOrNull(1)?.toIntOrNull()),
                    )
                }
                val installed = client.searchRead("ir.module.module", JSONArray().put(JSONArray().put("state").put("=").put("installed")), listOf("name"))
                val modules = JSONArray((0 until installed.length()).map { installed.getJSONObject(it).optString("name") })
                val saved = JSONObject().put("at", System.currentTimeMillis()).put("source", "menus")
                    .put("roots", roots).put("subs", JSONObject()).put("modules", modules)
                    .put("conn", NavEntries.connectionTag())
                store.store.putString("apps_discovery", saved.toString())
                store.getItems()
            }
        }
        result.onSuccess { after ->
            val added = after.filter { it.id !in before }.map { it.label }
            callback(ItemList(after.size, added, null), null)
        }.onFailure {
            callback(null, OdooErrors.describeText(it))
        }
    }
}
