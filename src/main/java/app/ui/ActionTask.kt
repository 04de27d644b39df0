package app.ui

import android.content.Intent
import android.net.Uri
import app.action.LeadCallback
import app.action.QuietScreen
import app.activity2.LeadRow
import app.fields.FieldEntry
import app.settings2.CaptureHub
import app.shortcut.QuickCardEditor
import app.shortcut2.ShortcutStore

/**
 * A click action whose [kind] picks what it does with the values it was built with:
 * 6 runs the wrapped action, 14 opens WhatsApp for a phone number, 18 runs a health-check fix
 * (ActionRunner kind 18), 21 pins a field to a quick card and 22 takes one off it.
 */
class ActionTask private constructor(
    val kind: Int,
    val subject: Any?,
    val first: Any?,
    val second: Any?,
) : () -> Unit {

    constructor(kind: Int, action: () -> Any?) : this(kind, action, null, null)

    constructor(subject: Any?, kind: Int, first: Any?) : this(kind, subject, first, null)

    constructor(subject: Any?, first: Any?, second: Any?, kind: Int) : this(kind, subject, first, second)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            6 -> (subject as () -> Any?).invoke()
            14 -> {
                val ctx = subject as android.content.Context
                val phone = first as String
                val host = second as Navigator
                // The wa.me link keeps digits only: "+31 6-12" becomes "31612".
                val url = "https://wa.me/" + phone.filter { it.isDigit() }
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    host.setTitle("WhatsApp could not be opened.")
                }
            }
            18 -> ActionRunner(subject, 18, first).execute()
            // The quiet list's follow-up went through: the lead has a next step, so its row goes.
            15 -> LeadCallback(second as LeadRow, 0).invoke(first as QuietScreen)
            21, 22 -> {
                val card = subject as QuickCardEditor
                val pinned = first as List<String>
                // The list is copied, so the caller's list is never changed.
                val copy = if (kind == 21) pinned + (second as FieldEntry).name else pinned - (second as String)
                val session = CaptureHub.session
                val store = ShortcutStore(session.getPreset().shortcuts)
                store.mapShortcut(card.shortcutId) { it.copy(pinned = copy) }
                session.setShortcuts(store.shortcuts)
                card.render()
            }
            else -> throw UnsupportedOperationException("ActionTask kind $kind")
        }
    }
}
