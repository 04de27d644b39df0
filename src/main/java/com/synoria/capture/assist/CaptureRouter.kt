package com.synoria.capture.assist

import android.content.Context

/**
 * Given the chosen mode and what is ready right now, routes to a source or
 * to a failure message.
 */
object CaptureRouter {

    /**
     * Pure over plain inputs.
     */
    fun choose(mode: CaptureMode, assistReady: Boolean, projectionReady: Boolean): CaptureRoute =
        when (mode) {
            // Prefer the assistant, with screen sharing as fallback when it is ready.
            CaptureMode.AUTO -> when {
                // With the assistant ready, screen sharing is the fallback only if also ready:
                // (AUTO, true, false) gives ASSISTANT with no fallback.
                assistReady -> CaptureRoute(
                    CaptureSource.Kind.ASSISTANT,
                    if (projectionReady) CaptureSource.Kind.PROJECTION else null,
                    null
                )
                projectionReady -> CaptureRoute(CaptureSource.Kind.PROJECTION, null, null)
                else -> CaptureRoute(null, null, "Cannot read this screen")
            }

            // Never falls back to screen sharing, even when projectionReady is true.
            CaptureMode.ASSISTANT -> if (assistReady) {
                CaptureRoute(CaptureSource.Kind.ASSISTANT, null, null)
            } else {
                CaptureRoute(
                    null, null,
                    "Capture mode is \"Digital assistant only\", but Quick " +
                            "Capture is not set as your digital assistant yet. Open " +
                            "Settings > Adding records to finish the one-time setup."
                )
            }

            // No assistant fallback in this mode.
            CaptureMode.SCREEN_SHARING -> if (projectionReady) {
                CaptureRoute(CaptureSource.Kind.PROJECTION, null, null)
            } else {
                CaptureRoute(
                    null, null,
                    "Screen capture is off. Tap \"Allow screen capture\" below, or " +
                            "paste / type the details."
                )
            }
        }

    /**
     * Reads the stored mode and assistant readiness; a route carrying only a message has no
     * source, so available reports false.
     */
    fun choose(ctx: Context, projectionReady: Boolean): CaptureRoute =
        choose(AssistPrefs.mode(ctx), AssistCapture.ready(ctx), projectionReady)

    /** Whether any source can capture right now. */
    fun available(ctx: Context, projectionReady: Boolean): Boolean =
        choose(ctx, projectionReady).source != null
}
