/*
 * Implements PrefStore over a private SharedPreferences file opened through the application
 * context, and each put commits its edit with apply.
 */
package outbox

import android.content.Context
import android.content.SharedPreferences

/** Android-backed [PrefStore]. [ctx] supplies the application context. */
class SharedPreferencesStore(ctx: Context, name: String?) : PrefStore {
    val prefs: SharedPreferences = ctx.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Unlike putBoolean and putString, this takes the value before the key, and getInt likewise
     * takes the default before the key.
     */
    override fun putInt(value: Int, key: String?) = prefs.edit().putInt(key, value).apply()
    override fun getInt(defaultValue: Int,key:String?): Int = prefs.getInt(key, defaultValue)
    override fun getBoolean(key: String?, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)
    override fun getString(key: String, defaultValue: String?) = prefs.getString(key, defaultValue) ?: defaultValue
    override fun putBoolean(key: String?, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
