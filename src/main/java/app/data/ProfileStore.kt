package app.data

import android.content.Context

/** The signed-in user's saved profile. */
class ProfileStore(val context: Context) {
    /** The saved profile; null when none is saved. */
    fun load(): Profile? = context.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("language", null)?.let { Profile(it) }
}
