package app.menu

import java.util.concurrent.ConcurrentHashMap

/** What this process has learned of each model's availability ("missing", "denied", ...), by model name. */
class StatusCache {
    private val statuses = ConcurrentHashMap<String, String>()

    fun getStatus(model: String): String? = statuses[model]

    fun putStatus(model: String, status: String) {
        statuses[model] = status
    }
}
