package app.ui

import app.company.CompanyInfo
import org.json.JSONArray
import org.json.JSONObject

/** Maps a row the RemoteLoader read; [kind] 8 maps a res.company row to its CompanyInfo. */
class LoaderCallback(private val kind: Int) : (JSONObject) -> CompanyInfo {
    override fun invoke(row: JSONObject): CompanyInfo = when (kind) {
        8 -> {
            // Many2one values arrive as an [id, name] pair; a missing or false value gives 0 / "".
            val parent = row.opt("parent_id") as? JSONArray
            val currency = row.opt("currency_id") as? JSONArray
            CompanyInfo(row.optInt("id"), row.optString("name").trim(), parent?.optInt(0) ?: 0, row.optInt("sequence"), currency?.optString(1).orEmpty())
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
