package app.sync

import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.company.CompanyInfo
import org.json.JSONObject

/** Reads a company from the server. */
object RemoteLoader {
    /**
     * Reads res.company [companyId] and maps its row with [callback], in the compiled
     * default-argument form: a set bit 4 of [mask] reads the user's current company instead.
     */
    @JvmStatic
    fun load(client: OdooClient, callback: (JSONObject) -> CompanyInfo, companyId: Int, mask: Int): CompanyInfo {
        val id = if ((mask and 4) != 0) client.sessionInfo().currentCompanyId else companyId
        val row = client.searchRead("res.company", listOf(id), listOf("name", "parent_id", "sequence", "currency_id"))
            .optJSONObject(0) ?: throw ApiException("NOT_FOUND", "This company no longer exists in Odoo.")
        return callback(row)
    }
}
