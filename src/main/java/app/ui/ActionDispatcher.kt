package app.ui

import app.odoo.sync.AgendaItem
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.synoria.capture.service.OverlayService
import outbox.HistoryEntry
import app.ui.OverlayAction
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayList
import java.util.HashMap
import app.ui.FileSource
import app.capture.model.OdooClient

val openOverlay =
    { c: Context, name: String?, text: String ->
        c.apply {
            // Without overlay permission the action is dropped, not queued. The settings screen
            // needs FLAG_ACTIVITY_NEW_TASK when this context is not an Activity.
            if (!Settings.canDrawOverlays(this)) {
                Toast
                    .makeText(this, "Allow \"Display over other apps\" first (Home -> Setup).", Toast.LENGTH_LONG)
                    .show()
                startActivity(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:$packageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } else {
                // The service is started only when it is not running, and the action is posted
                // right after either way.
                if (!OverlayService.isRunning()) {
                    startForegroundService(Intent(this, OverlayService::class.java))
                }
                OverlayService.send(
                    { it.showShared(
                        text,
                        null,
                        name,
                    ) },
                )
            }
        }
        Unit
    }
