package app.intent

import android.content.Intent

/**
 * Extras for an Intent, in three groups (texts, times in ms, flags), put on an intent when this is
 * invoked with it. [kind] numbers the use (9: the Calendar app's insert screen).
 */
class IntentExtras(
    val fields: Map<String, Any?>,
    val times: Map<String, Any?>,
    val flags: Map<String, Any?>,
    val kind: Int,
) : (Intent) -> Intent {
    override fun invoke(intent: Intent): Intent {
        for ((key, value) in fields + times + flags) {
            when (value) {
                null -> Unit
                is Long -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        return intent
    }
}
