package app.ui

import android.widget.TextView
import app.form.AppSettings

/**
 * What a page's rows and buttons act through: its navigator and [payload] (the Today list: the
 * page's refresh action; the record types page: a message line below the import form).
 */
class PageRunner(val host: Navigator, val payload: Any?) {

    constructor(host: Navigator, kit: WidgetKit) : this(host, kit.createFootnote("", kit.colors.mutedText) as Any?)

    /**
     * Applies [change] to the stored settings; the message line ([payload]) then shows [message], or
     * why the change was refused. Returns whether it was stored.
     */
    fun save(message: String, change: (Any?) -> Any?): Boolean {
        val (saved, problems) = AppSettings.updateSettings(change)
        (payload as? TextView)?.text = if (saved) message else problems.joinToString("\n")
        return saved
    }
}
