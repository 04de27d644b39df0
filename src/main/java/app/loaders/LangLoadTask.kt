package app.loaders

import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.odoo.model.Lang
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Reads the language [code] from res.lang into [ref]: its date and time formats, separators and
 * grouping. No code, no record or an ApiException leaves null; other exceptions propagate. [kind]
 * 7 is this loader.
 */
class LangLoadTask(
    private val code: String?,
    private val ref: Ref.ObjectRef<Lang?>,
    private val client: OdooClient,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        if (code == null) return Unit
        ref.element = try {
            val domain = JSONArray().put(JSONArray().put("code").put("=").put(code))
            val fields = listOf("code", "date_format", "time_format", "decimal_point", "thousands_sep", "grouping")
            client.searchRead("res.lang", domain, fields, 1).optJSONObject(0)?.let { r ->
                // Odoo stores the grouping as text such as "[3,0]".
                val grouping = Regex("-?\\d+").findAll(r.optString("grouping")).map { it.value.toInt() }.toList()
                Lang(
                    r.optString("code", code), r.optString("date_format"), r.optString("time_format"),
                    r.optString("decimal_point"), r.optString("thousands_sep"), grouping,
                )
            }
        } catch (e: ApiException) {
            null
        }
        return Unit
    }
}
