package app.dispatch3

import android.util.Log
import app.calls.CallOverlayManager
import app.ui.CaptureFormPanel

/** The call screening role request's failure (ReferenceAdapter 0): logged; the role stays as it was. */
internal fun CallOverlayManager.handleError(error: Throwable?) {
    Log.w("CallRole", "The call screening role request failed", error)
}

/** [text] put into the capture's text at the cursor, its contact read again (ReferenceAdapter 9 and 11). */
internal fun CaptureFormPanel.applyText(text: String) = insertText(text, true)
