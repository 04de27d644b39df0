package com.synoria.capture.bubble.auto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bubble.BubbleSignalHub

/** Screen on/off and unlock, registered at run time by [BubbleSignalHub]; tells the hub what changed. */
class ScreenReceiver(private val hub: BubbleSignalHub) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> hub.interactive = false
            Intent.ACTION_SCREEN_ON -> hub.interactive = true
            Intent.ACTION_USER_PRESENT -> hub.interactive = true
            else -> return
        }
        hub.keyguardLocked = hub.keyguardManager.isKeyguardLocked
        // Bars can only be tracked while the screen is on.
        if (hub.interactive) hub.barsWatcher.attach()
        hub.callback()
    }
}
