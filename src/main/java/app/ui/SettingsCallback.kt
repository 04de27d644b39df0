/*
 * Turns the value from one settings control into an action on the given page. Most kinds wrap the
 * Boolean or Int in a ToggleUpdate or NumberUpdate and pass it to page.update. Kind 0 handles the
 * button switch directly, and kind 6 turns an overlay result into toasts before refreshing the
 * page.
 */
package app.ui

import android.widget.Toast
import app.calls.NumberUpdate
import app.calls.ToggleUpdate
import app.overlay2.OverlayResult
import app.util.Prefs
import com.synoria.capture.service.OverlayService

/** Applies a settings control's value to [page]; [kind] selects the setting. */
internal class SettingsCallback(
    private val page: AssistSettingsPage,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Switching on only calls refreshOnPermissionChange. Switching off first writes
                // the false preference, then refreshes the overlay service if an instance exists,
                // and then refreshes the page.
                if (value as Boolean) {
                    page.refreshOnPermissionChange()
                } else {
                    // With SharedPreferences, apply() updates the in-memory value at once and
                    // writes to disk in the background.
                    Prefs.sp.edit().putBoolean("buttonEnabled", false).apply()
                    OverlayService.instance?.refreshButton()
                    page.refresh()
                }
            }
            1 -> page.update(ToggleUpdate(20, value as Boolean))
            2 -> page.update(ToggleUpdate(19, value as Boolean))
            3 -> page.update(ToggleUpdate(15, value as Boolean))
            4 -> page.update(ToggleUpdate(16, value as Boolean))
            5 -> page.update(NumberUpdate(value as Int, 6))
            6 -> {
                val out = value as OverlayResult
                val request = out.request
                // The request is stored even when it is null, which replaces any earlier pending
                // request.
                page.pendingRequest = request
                val message = out.message
                if (message != null) {
                    Toast.makeText(page.context, message, Toast.LENGTH_SHORT).show()
                }
                // A message alone shows only that message. Only when both the request and the
                // message are null does this fixed confirmation toast appear.
                if (request == null && message == null) {
                    Toast.makeText(page.context, "The side rail is on.", Toast.LENGTH_SHORT).show()
                }
                page.refresh()
            }
            7 -> page.update(ToggleUpdate(14, value as Boolean))
            8 -> page.update(ToggleUpdate(18, value as Boolean))
            9 -> page.update(NumberUpdate(value as Int, 7))
            // Kind 10 passes the whole Set on, rather than only its first element.
            10 -> page.update(SelectionUpdate(value as Set<*>, 0))
            11 -> page.update(NumberUpdate(value as Int, 4))
            else -> page.update(ToggleUpdate(17, value as Boolean))
        }
    }
}
