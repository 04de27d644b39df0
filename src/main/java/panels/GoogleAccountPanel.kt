package panels

import android.app.Dialog
import overlay.ContextToolbarOverlay

/** The choice of the Google account (ActionRunnable2 13 keeps it): told through [host], shown in [dialog]. */
class GoogleAccountPanel(@JvmField val host: ContextToolbarOverlay, private val dialog: Dialog) {
    fun close() = dialog.dismiss()
}
