/*
 * Turning the overlay switch on runs PermissionUtils.configureCapture, and turning it off sends
 * OverlayService an intent with its stop action. Either way, a DispatchRunnable2 for host is
 * posted on the switch after 700 ms.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.widget.CompoundButton
import android.widget.Switch
import app.calls.DispatchRunnable2
import com.synoria.capture.service.OverlayService

internal class OverlaySwitchListener(
    val context: Context,
    val toggle: Switch,
    val host: HostActions,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        val c = context
        if (checked) {
            PermissionUtils.configureCapture(c, false)
        } else {
            c.startService(
                Intent(c, OverlayService::class.java)
                    .setAction("com.synoria.capture.STOP"),
            )
        }
        val t = toggle
        // View.postDelayed runs the runnable on the UI thread.
        t.postDelayed(DispatchRunnable2(17, host), 700L)
    }
}
