package com.synoria.capture.assist

import android.content.Context
import app.overlay.CaptureRequest

/**
 * Device capture through the digital-assistant feature: text from the screen
 * plus a screenshot, no screen sharing.
 */
class AssistantSource(private val ctx: Context) : CaptureSource {

    override fun getKind() = CaptureSource.Kind.ASSISTANT

    /**
     * Callers get both the data and res.failed, so captured data can arrive together with a
     * failure flag.
     */
    override fun capture(done: (CaptureRequest, Boolean) -> Unit) {
        // The failed marker is passed on along with whatever was captured.
        AssistCapture.request(ctx) { res -> done(res.toCaptureData(), res.failed) }
    }

    companion object {
        /** The capture's answer handed to [done] (a (CaptureRequest, Boolean) -> Unit), as DoneCallbackAdapter calls it. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun onAssistResult(done: Any, res: AssistResult): Any = (done as (CaptureRequest, Boolean) -> Unit)(res.toCaptureData(), res.failed)
    }
}
