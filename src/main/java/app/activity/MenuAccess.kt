package app.activity

import app.settings2.CaptureHub

/** The record types the user's menu offers, in its order. */
object MenuAccess {
    /** The menu's record-type keys; [default] when there is no menu session or it offers none. */
    @JvmStatic fun getMenuNamesOrDefault(default: List<String>): List<String> =
        runCatching { CaptureHub.getSession().getRecordTypes().map { it.key } }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: default
}
