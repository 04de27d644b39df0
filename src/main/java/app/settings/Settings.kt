package app.settings

import android.content.Context
import android.content.SharedPreferences
import app.util.AppContextHolder

/** The capture form's stored settings (TaskReminderSection reads the save defaults: [store]). */
class Settings private constructor(val store: SaveDefaults) {
    /** The save-option defaults; [defaults] is whether the chatter log note starts switched on (off when never set). */
    class SaveDefaults(private val prefs: SharedPreferences?) {
        val defaults: Boolean get() = prefs?.getBoolean("log_note", false) ?: false
    }

    companion object {
        @JvmStatic
        fun current(): Settings =
            Settings(SaveDefaults(AppContextHolder.context?.getSharedPreferences("capture_options", Context.MODE_PRIVATE)))
    }
}
