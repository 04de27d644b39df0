package com.synoria.capture.assist

import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

/**
 * Bound by the system once the user picks Quick Capture as the digital assistant. While it is
 * ready, a reference is kept so the app can ask for an assist session via [requestSession].
 */
class QcInteractionService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        // Written before ready; both are volatile, so once get() sees ready true it also sees this
        // instance.
        instance = this
        ready = true
    }

    override fun onShutdown() {
        // Cleared before instance so get() stops returning the service before the reference goes
        // away.
        ready = false
        instance = null
        super.onShutdown()
    }

    /**
     * Ask the system to start the assist session. [enableSystemUi] also adds SHOW_WITH_SCREENSHOT
     * to the show flags. Returns false if the system refused.
     */
    internal fun requestSession(args: Bundle, enableSystemUi: Boolean = true): Boolean {
        val flags = if (enableSystemUi) {
            VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT
        } else {
            VoiceInteractionSession.SHOW_WITH_ASSIST
        }
        // Any exception from showSession counts as a refusal and becomes false.
        return try {
            showSession(args, flags)
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        @Volatile private var instance: QcInteractionService? = null
        @Volatile private var ready = false

        internal fun get(): QcInteractionService? = if (ready) instance else null

        /** True while the service is ready and bound. */
        val isReady: Boolean get() = ready && instance != null
    }
}
