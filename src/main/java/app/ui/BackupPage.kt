package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.calls.ActionRunnable2
import app.form.AppSettings
import app.form.SettingsCodec

/**
 * The "backup" settings row's page (SettingsPageFactory kind 10): the settings as text
 * (SettingsCodec, without passwords or keys) copied to the clipboard, and a pasted copy restored
 * (ActionRunnable2 kind 8), its outcome on the line below.
 */
class BackupPage : DetailPage() {

    override fun getTitle(): String = "Back up settings"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        body.addView(kit.createFootnote("Backups contain settings only, never passwords or keys.", kit.colors.mutedText))
        body.addView(kit.createButton("Copy settings", true, false) {
            val json = SettingsCodec.toJson(AppSettings.settings, true).toString(2)
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Settings", json))
            host.setTitle("Settings copied.")
        }, kit.createLayoutParams())
        kit.addHeader(body, "Restore a copy")
        val input = kit.createEditText("Paste the settings here", lines = 8)
        val status = kit.createFootnote("", kit.colors.mutedText)
        body.addView(input, kit.createLayoutParams())
        body.addView(kit.createButton("Restore", false, false) { ActionRunnable2(input, status, kit, 8).invoke() }, kit.createLayoutParams())
        body.addView(status, kit.createLayoutParams())
    }
}
