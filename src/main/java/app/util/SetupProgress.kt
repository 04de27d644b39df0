package app.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The answers given while setting the app up (e.g. the record type created most), in their own
 * preferences; null until the app context is known.
 */
object SetupProgress {
    val prefsRepo: SharedPreferences?
        get() = AppContextHolder.context?.getSharedPreferences("setup_progress", Context.MODE_PRIVATE)

    /** Writes the pending answers to disk now. */
    fun persist() {
        prefsRepo?.edit()?.commit()
    }
}
