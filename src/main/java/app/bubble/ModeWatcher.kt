package app.bubble

import android.media.AudioManager

/** Follows the audio mode, which tells when a call starts or ends (API 31+). */
class ModeWatcher(private val hub: BubbleSignalHub) : AudioManager.OnModeChangedListener {
    override fun onModeChanged(mode: Int) {
        val callNow = hub.isInCall()
        if (callNow == hub.inCall) return
        hub.inCall = callNow
        hub.callback()
    }
}
