package com.synoria.capture.assist

/**
 * Decides what tapping + does, from the capture mode and the current facts: whether the
 * assistant is bound or at least selected, and whether screen sharing is live or off.
 * Nothing here starts a capture.
 */
object TapPlanner {

    enum class Plan {
        /** Capture through the digital-assistant session. */
        ASSISTANT,
        /** Screen sharing is live; capture from it. */
        PROJECTION_LIVE,
        /** Ask Android for one screenshot, then stop sharing. */
        PROJECTION_ONESHOT,
        /** Quick Capture is not the digital assistant yet; set it up. */
        SETUP_ASSISTANT,
        /** Assistant chosen but not started by Android yet. */
        FIX_ASSISTANT,
        /** Screen capture is off; explain and stop. */
        EXPLAIN,
    }

    /**
     * message is null only for plans that go ahead with a capture.
     */
    class Result(val plan: Plan, val message: String?)

    fun plan(
        mode: CaptureMode,
        assistantBound: Boolean,
        assistantSelected: Boolean,
        projectionAvailable: Boolean,
        projectionOff: Boolean,
    ): Result {
        /**
         * CaptureMode.AUTO never yields PROJECTION_ONESHOT or EXPLAIN.
         */
        return when (mode) {
            // Order sets priority: a bound assistant beats live sharing, and a selected but
            // unbound assistant matters only when sharing is not live.
            CaptureMode.AUTO -> when {
                assistantBound -> Result(Plan.ASSISTANT, null)
                projectionAvailable -> Result(Plan.PROJECTION_LIVE, null)
                assistantSelected -> Result(
                    Plan.FIX_ASSISTANT,
                    "The digital assistant is chosen but Android has not started it yet. " +
                        "Wait a few seconds and tap Find Records again; if it stays, " +
                        "open Settings > Capture > Test now.",
                )
                else -> Result(
                    Plan.SETUP_ASSISTANT,
                    "Quick Capture is not your digital assistant yet. Set it once (one tap, " +
                        "no screen sharing) and + reads any screen. Screen sharing is only a fallback.",
                )
            }
            // Never falls back to screen sharing, even when projectionAvailable is true.
            CaptureMode.ASSISTANT -> when {
                assistantBound -> Result(Plan.ASSISTANT, null)
                else -> Result(
                    if (assistantSelected) Plan.FIX_ASSISTANT else Plan.SETUP_ASSISTANT,
                    "Capture mode is \"Digital assistant only\", but the assistant is not ready. " +
                        "Set it up once (one tap).",
                )
            }
            // Assistant flags are ignored here. If projectionAvailable and projectionOff are both
            // true, live sharing wins.
            CaptureMode.SCREEN_SHARING -> when {
                projectionAvailable -> Result(Plan.PROJECTION_LIVE, null)
                projectionOff -> Result(
                    Plan.EXPLAIN,
                    "Screen capture is off. Tap \"Allow screen capture\" below, or paste / type the details.",
                )
                else -> Result(Plan.PROJECTION_ONESHOT, null)
            }
        }
    }

    /** True when the plan uses screen sharing. */
    fun mayShare(plan: Plan): Boolean =
        plan == Plan.PROJECTION_LIVE || plan == Plan.PROJECTION_ONESHOT

    /** Explains what screen sharing costs. */
    const val SHARING_COST =
        "Screen sharing makes Android show \"start recording or casting?\" and keeps a " +
            "recording icon on while it runs, which uses battery. \"Capture one screenshot, " +
            "then stop\" asks Android each time and shuts sharing off right after the picture, " +
            "so nothing runs while you do not use +."
}
