package app.ui

import android.content.Context
import java.time.LocalDate

/** The records marked done from a card today (ActionRunner kind 21), kept per day on the phone. */
object AssistDb {
    fun markToday(ctx: Context, id: Int) {
        val prefs = ctx.getSharedPreferences("assist_db", Context.MODE_PRIVATE)
        val key = "done_" + LocalDate.now()
        prefs.edit().putStringSet(key, prefs.getStringSet(key, emptySet())!! + id.toString()).apply()
    }
}
