package app.calls

import app.capture.model.OdooClient
import app.company.CompanyInfo
import app.company.CompanySupport
import app.company.IdInfoList
import app.domain2.OdooFormClient
import app.odoo.model.Formatter
import org.json.JSONArray

/**
 * One read on [client], picked by [kind]. 1 reloads the user's language and currencies into
 * [Formatter]; 2 refreshes the session identity; 3 gives the form client for [client]. The company
 * checks give an [IdInfoList]: 4 the user's companies from res.users, 5 those of the session, 6 the
 * res.company records the user can read. Errors are thrown to the caller.
 */
class CompanyLoadTask<T>(private val client: OdooClient, private val kind: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        1 -> {
            val (lang, currencies) = Formatter.loadLanguage(client)
            Formatter.currentLang = lang
            Formatter.currencies = currencies
            Unit
        }
        2 -> client.sessionInfo()
        3 -> OdooFormClient(client)
        4 -> {
            val row = client.read("res.users", listOf(client.uid), listOf("company_id", "company_ids")).optJSONObject(0)
            val current = row?.opt("company_id") as? JSONArray
            val primary = current?.optInt(0) ?: 0
            val ids = row?.optJSONArray("company_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) }.filter { it > 0 } }.orEmpty()
            val infos = if (current != null && primary > 0) mapOf(primary to CompanyInfo(primary, current.optString(1))) else emptyMap()
            IdInfoList(if (primary in ids) primary else 0, ids, infos)
        }
        5 -> {
            val info = client.sessionInfo()
            val ids = info.companyIds.filter { it > 0 }
            IdInfoList(
                if (info.currentCompanyId in ids) info.currentCompanyId else 0,
                ids,
                info.companyNames.entries.associate { (id, name) -> id to CompanyInfo(id, name) },
            )
        }
        else -> {
            val rows = client.searchRead("res.company", JSONArray(), listOf("name", "parent_id", "sequence", "child_ids"))
            val companies = LinkedHashMap<Int, CompanyInfo>()
            for (i in 0 until rows.length()) {
                val obj = rows.optJSONObject(i) ?: continue
                CompanySupport.addCompanyObject(companies, obj, obj.optInt("id"))
            }
            IdInfoList(0, companies.keys.toList(), companies)
        }
    } as T
}
