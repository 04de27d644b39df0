package app.calls

import android.content.Context

/** Opens the call screens the app shows on its own. */
object CallRoleLauncher {
    /** Shows the post-call sheet for [details]; [noteMode] shows only the note and its save footer. */
    fun launch(context: Context, details: CallDetails, noteMode: Boolean) =
        CallOverlayManager.showOverlay(context, details, noteMode)
}
