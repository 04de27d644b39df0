package app.ui

import android.widget.Toast
import app.util.DesignSettings

class ToastNotifier(val app: CaptureFormPanel) {
    fun showToast(msg: String) {
        // Announce first, so the message still goes out if the toast below throws.
        app.announce(msg)
        try {
            Toast.makeText(app.context, msg, Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            // Showing the toast is best effort
        }
    }

    fun reportCompany(companyLabel: String?, title: String?, details: (() -> Any?)?) {
        val colors = DesignSettings.getThemeColors()
        // The details action is attached only when both title and details are non-null; otherwise
        // no action is passed.
        app.showNotice(
            "company",
            companyLabel, colors.accentSoft,
            if (title != null && details != null) Pair(title, details) else null
        )
    }

    /** [showToast] under the name the attach panel's overlay calls. */
    fun postMessage(msg: String) = showToast(msg)

    /** [reportCompany] and the panel under the company picker's names. */
    fun show(companyLabel: String?, title: String?, details: (() -> Any?)?) = reportCompany(companyLabel, title, details)
    val activity: CaptureFormPanel get() = app

    /** This notifier as the attachments card's screen removal reaches it ([update]). */
    val state: ToastNotifier get() = this

    /** After a screen was removed: the capture's contact is read again, and [msg] shown when given. */
    fun update(msg: String?) {
        app.updateContactState()
        msg?.let { showToast(it) }
    }
}
