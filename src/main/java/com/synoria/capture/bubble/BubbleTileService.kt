package com.synoria.capture.bubble

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.bubble.EdgeTabStatus
import app.menu2.SwitchTask
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.MainActivity

/** The Quick Settings tile: shows whether the side rail is on, and turns it on or off. */
class BubbleTileService : TileService() {

    /** Registered while the tile is visible. */
    private val listener: () -> Unit = { SwitchTask(9, this).invoke() }

    override fun onStartListening() {
        super.onStartListening()
        EdgeTabStatus.listeners.add(listener)
        onBubbleUpdate()
    }

    override fun onStopListening() {
        EdgeTabStatus.listeners.remove(listener)
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        if (OverlayService.isRunning()) {
            startService(Intent(this, OverlayService::class.java).setAction(OverlayService.ACTION_STOP))
        } else if (Settings.canDrawOverlays(this)) {
            startForegroundService(Intent(this, OverlayService::class.java))
        } else {
            // Without overlay permission the rail cannot draw: the app explains and asks.
            startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        onBubbleUpdate()
    }

    /** Shows the rail's state on the tile. */
    fun onBubbleUpdate() {
        val tile = qsTile ?: return
        val on = OverlayService.isRunning()
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        if (Build.VERSION.SDK_INT >= 29) {
            tile.subtitle = if (on) EdgeTabStatus.describeState().removePrefix("Right now: ") else "Off"
        }
        tile.updateTile()
    }
}
