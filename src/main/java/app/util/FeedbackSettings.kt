/*
 * Summarises the "oqc_feedback" preferences as a comma-separated list such as "Sound, Vibration",
 * or "All off" when none apply.
 */
package app.util

import android.content.Context

fun describeSettings(ctx: Context): String =
    buildList {
        if (ctx.applicationContext.getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE).getBoolean("sound", true)) add("Sound")
        if (ctx.applicationContext.getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE).getBoolean("haptics", true)) add("Vibration")
        // Unlike the other two, this flag defaults to false.
        if (ctx.applicationContext.getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE).getBoolean("motion_off", false)) add("No animation")
    }.joinToString(", ").ifEmpty { "All off" }
