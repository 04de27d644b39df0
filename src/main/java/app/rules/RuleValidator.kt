package app.rules

import android.content.Context
import android.content.SharedPreferences
import app.dispatch.OdooSyncHelper
import app.prefs.PrefsStore
import org.json.JSONArray
import java.util.Locale

/**
 * The checks-and-rules settings: [runner] reads and writes the smart preferences ("wpd_smart":
 * "prefs", "rules", "country"); this adds the saved rules and the calling code in force.
 */
class RuleValidator(@JvmField val runner: OdooSyncHelper) {

    /** The saved rules; none when nothing was saved or the list cannot be read. */
    fun loadRules(): List<SmartRule> {
        val prefs = (runner.target as PrefsStore).prefs
        val json = prefs.getString("rules", null) ?: return emptyList()
        return runCatching { SmartRules.parseRules(JSONArray(json)).rules }.getOrDefault(emptyList())
    }

    /** The calling code used when none is chosen: the saved one, else the company's country or the phone's. */
    fun resolveInfo(): CallingDefaults = OdooSyncHelper.buildCompanyInfo(runner, null, Locale.getDefault(), 0)

    companion object {
        @Volatile private var instance: RuleValidator? = null

        /** One instance for the app; the second check inside the lock stops two threads from both making one. */
        @JvmStatic
        fun getInstance(ctx: Context): RuleValidator = instance ?: synchronized(this) {
            instance ?: RuleValidator(OdooSyncHelper(15, PrefsStore(ctx.applicationContext.getSharedPreferences("wpd_smart", 0)))).also { instance = it }
        }

        @JvmStatic
        fun forContext(ctx: Context): RuleValidator = getInstance(ctx)
    }
}
