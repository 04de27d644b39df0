package shared

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * A short list of [model]'s records matching a query (Odoo's name_search, five at most), read off
 * the main thread and shown in [root]; a failed search shows nothing.
 */
class SearchPanel(private val context: Context, private val model: String) {
    val root: LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val main = Handler(Looper.getMainLooper())

    fun search(query: String) {
        Thread {
            val rows = runCatching {
                SessionManager.client().call(model, "name_search", JSONArray().put(query), JSONObject().put("limit", 5)) as JSONArray
            }.getOrNull() ?: return@Thread
            val names = (0 until rows.length()).mapNotNull { rows.optJSONArray(it)?.optString(1) }
            main.post {
                root.removeAllViews()
                for (name in names) root.addView(TextView(context).apply { text = name })
            }
        }.start()
    }
}
