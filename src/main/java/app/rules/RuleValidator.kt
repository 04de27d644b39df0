package app.rules

import android.content.Context
import android.content.SharedPreferences
import app.dispatch.OdooSyncHelper
import app.odoo.sync2.OdooAdapter as PrefsStore
import org.json.JSONArray
import java.util.Locale

/**
 * The checks-and-rules settings: [runner] reads and writes the smart preferences ("wpd_smart":
 * "prefs", "rules", "country"); this adds the saved rules and the calling code in force.
 */
class RuleValidator(@JvmField val runner: OdooSyncHelper) {

    /** The keys of the findings the user ignored. */
    val ignored = LinkedHashSet<String>()

    /** The findings of the last check, in order. */
    val found = ArrayList<Finding>()

    /** The findings of the last check that were not ignored. */
    fun findings(): List<Finding> = found.filter { it.key !in ignored }

    /** The saved rules; none when nothing was saved or the list cannot be read. */
    fun loadRules(): List<SmartRule> {
        val prefs = (runner.target as PrefsStore).prefs
        val json = prefs.getString("rules", null) ?: return emptyList()
        return runCatching { SmartRules.parseRules(JSONArray(json)).rules }.getOrDefault(emptyList())
    }

    /** The calling code used when none is chosen: the saved one, else the company's country or the phone's. */
    fun resolveInfo(): CallingDefaults = OdooSyncHelper.buildCompanyInfo(runner, null, Locale.getDefault(), 0)

    companion object {
        @Volatile var instance: RuleValidator? = null

        /** One instance for the app (OdooActivityHelper.getInstance). */
        @JvmStatic
        fun getInstance(ctx: Context): RuleValidator = OdooActivityHelper().getInstance(ctx)

        @JvmStatic
        fun forContext(ctx: Context): RuleValidator = getInstance(ctx)
    }
}
