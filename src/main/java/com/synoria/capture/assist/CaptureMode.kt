/*
 * Lists the ways of reading the screen, each with a stored id, a display label and help text, and
 * fromId turns a stored id back into a mode.
 */
package com.synoria.capture.assist

/**
 * How Quick Capture reads the screen.
 */
enum class CaptureMode(val id: String, val label: String, val help: String) {

    AUTO(
        "auto",
        "Automatic (recommended)",
        "Uses the digital assistant when it is set up, otherwise screen sharing."
    ),

    ASSISTANT(
        "assistant",
        "Digital assistant only",
        "Exact text from the screen and a screenshot, no screen sharing. " +
                "Needs the one-time setup."
    ),

    SCREEN_SHARING(
        "screen",
        "Screen sharing only",
        "The older way: Android's screen sharing stays on and the screen " +
                "is read with OCR."
    );

    companion object {
        /**
         * A null or unmatched id falls back to AUTO, so a missing or stale setting still yields a
         * mode.
         */
        fun fromId(id: String?): CaptureMode =
            values().firstOrNull { it.id == id } ?: AUTO
    }
}
