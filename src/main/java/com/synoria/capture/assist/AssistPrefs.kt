package com.synoria.capture.assist

import android.content.Context
import android.content.SharedPreferences

/** The assistant-capture settings and what the watcher remembers between looks. */
object AssistPrefs {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("assist", Context.MODE_PRIVATE)

    fun mode(ctx: Context): CaptureMode = CaptureMode.fromId(prefs(ctx).getString("mode", null))

    fun setMode(ctx: Context, mode: CaptureMode) {
        prefs(ctx).edit().putString("mode", mode.id).apply()
    }

    /** Whether screen sharing stays on between captures. */
    fun keepSharing(ctx: Context): Boolean = prefs(ctx).getBoolean("keep_sharing", false)

    fun setKeepSharing(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("keep_sharing", on).apply()
    }

    /** When a test capture last passed, or 0. */
    fun verifiedAt(ctx: Context): Long = prefs(ctx).getLong("verified_at", 0L)

    fun setVerified(ctx: Context, at: Long) {
        prefs(ctx).edit().putLong("verified_at", at).apply()
    }

    /** Whether the watcher may notify when Android resets the assistant. */
    fun watch(ctx: Context): Boolean = prefs(ctx).getBoolean("watch", true)

    fun setWatch(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("watch", on).apply()
    }

    /** Whether this app was the digital assistant on an earlier look. */
    fun wasAssistant(ctx: Context): Boolean = prefs(ctx).getBoolean("was_assistant", false)

    fun setWasAssistant(ctx: Context, was: Boolean) {
        prefs(ctx).edit().putBoolean("was_assistant", was).apply()
    }
}
