package app.util

import android.content.Context

object ResourceUtils {
    /** Pixel size of the platform dimension [name] (e.g. "status_bar_height"), or 0 when the platform has none. */
    @JvmStatic
    fun getDimensionPixelSize(ctx: Context, name: String): Int {
        val id = ctx.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
    }
}
