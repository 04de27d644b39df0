/*
 * Fetches one web action by id for OdooMenuLoader's thread pool. A result that is not a
 * JSONObject, or a recoverable API error, gives null; fatal or FEATURE_LOCKED errors are rethrown.
 */
package app.menu2

import app.capture.model.ApiException
import java.util.concurrent.Callable
import org.json.JSONObject

class ActionLoadTask(val owner: OdooMenuLoader, val actionId: Int) : Callable<JSONObject?> {
    override fun call(): JSONObject? {
        return try {
            owner.client.loadWebAction(JSONObject().put("action_id", actionId)) as? JSONObject
        } catch (error: ApiException) {
            if (owner.isFatalError(error) || error.code == "FEATURE_LOCKED") {
                throw error
            }
            null
        }
    }
}
