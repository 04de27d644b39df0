/*
 * Shows a fixed list of statements about the app's data handling and a button that deletes all of
 * the app's data on this phone. After a successful tap, the data is wiped, a toast shown and the
 * hosting activity finished.
 */
package app.ui

import android.app.Activity
import android.view.View
import app.util.AppDataCleaner

/**
 * "Safety & data": plain statements of what the app does and does NOT do, plus deleting all of the
 * app's data on this phone.
 */
class SafetyPage : Page() {
    override fun getTitle() = "Safety & data"

    /**
     * Set by the first delete tap so that further taps before the app finishes do nothing.
     */
    private var deleting = false

    override fun build(host: Navigator): View {
        val ui = WidgetKit(host.context)
        val page = ui.createSection(
            title, { host.back() }, true
        )
        // Content goes into page.secondary, while page.primary is the view returned to the host.
        val root = page.secondary
        val style = ui.theme

        ui.addHeader(root, "What this app does NOT do")
        val trustBox = ui.createCard(style.surfaceVariant)
        // Static statements, each added as one bulleted line with a little vertical padding.
        for (claim in listOf(
            "It does not read your screen in the background: only when you tap Find Records, share or paste.",
            "It cannot read other apps' passwords, SMS or location - it has no permission for them. Your contacts are read only if YOU switch on \"Match saved contacts\" in Settings.",
            "Phone calls: only when you switch \"Phone calls\" on in Settings, the app learns when a call starts or ends and reads the number and length of that one call. This stays on the phone; it goes to your own Odoo only when you tap Save.",
            "Find Records reads only the customer's identity (on WhatsApp: the name and number in the header, never the messages). New record reads the whole visible screen once, only when you tap. It is kept in memory and stored only in the record you save.",
            "It does not control or change any other app, and installs nothing.",
            "Apps that protect their screen (banking, password managers) give a blank picture; nothing is captured.",
            "Nothing is captured while the phone is locked.",
            "The screenshot stays in memory only while the pop-up is open (it wipes itself after 10 minutes).",
            "Your Odoo session and keys are stored encrypted; the pop-up and settings cannot be screen-captured by other apps.",
            "Only your own Odoo (and Google / Anthropic if YOU switch them on) is contacted, over HTTPS."
        )) {
            trustBox.addView(ui.createText("• $claim", 13.5f, style.textColor, false).apply {
                setPadding(0, ui.dp(3), 0, ui.dp(3))
            })
        }
        root.addView(trustBox, ui.createLayoutParams())

        ui.addHeader(root, "Delete everything")
        root.addView(
            ui.createFootnote(
                "Removes the Odoo login, keys, drafts, queue, history and every setting from this " +
                "phone. Nothing in Odoo or in other apps is changed.",
                style.textSecondary
            )
        )
        // The click handler is attached after creation because it must disable this same button,
        // which a lambda passed to ui.createButton could not reference.
        val delete = ui.createButton("Delete my data", false, false) {}
        delete.setOnClickListener {
            // Both the flag and the disabled state stop a second tap from wiping twice.
            if (deleting) return@setOnClickListener
            deleting = true
            delete.isEnabled = false
            // Wiping comes first, then the toast, then finish(), so the page is closed only after
            // the local data has been cleared.
            AppDataCleaner.clearAll(host.context)
            host.setTitle("All local data deleted.")
            (host.context as? Activity)?.finish()
        }
        root.addView(delete, ui.createLayoutParams(top = 8))
        return page.primary
    }

    /** The two-step delete's first tap was made (the next one wipes). */
    var armed = false
}
