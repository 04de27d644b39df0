package app.calls

import android.content.Context

/** One saved on/off feature flag and the line that tells its state. */
object FeatureToggles {

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("feature_toggles", Context.MODE_PRIVATE)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("enabled", enabled).apply()
    }

    fun summary(context: Context): String = if (prefs(context).getBoolean("enabled", false)) "On" else "Off"
}
