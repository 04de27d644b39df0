package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import app.calls.DraftTask
import app.overlay.OverlayServiceHelper
import com.synoria.capture.service.OverlayService
import outbox.DraftData

object OverlayBootstrap {
    // initialize (no caller; it wires hooks nothing reads) is in OverlayBootstrap2.

    fun showOverlay(context: Context, draft: DraftData, thumbnail: ByteArray?) {
        // Without overlay permission the draft is not scheduled at all; the user is sent to this
        // app's overlay settings page instead.
        if (!Settings.canDrawOverlays(context)) {
            Toast.makeText(
                context,
                "Allow \"Display over other apps\" first (Home -> Setup).",
                Toast.LENGTH_LONG
            ).show()
            // NEW_TASK is required because the context passed in need not be an Activity.
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // Starts the foreground service only when it is not already running; the draft is queued
        // either way.
        if (!OverlayServiceHelper.isRunning()) {
            context.startForegroundService(Intent(context, OverlayService::class.java))
        }
        OverlayServiceHelper.schedule(DraftTask(draft, 9, thumbnail))
    }

}
