package util

import android.content.Context

/**
 * Hooks a test or debug build can install into the command palette. The app itself installs
 * none, so the palette takes its own fallbacks (ItemClickListener).
 */
object DebugInstrument {
    /** Opens a create command for a record type with the search text; unset, the text is opened as a capture. */
    @JvmStatic
    var paletteHandler: PaletteHandler? = null

    /** A lead queue for the palette's "Lead queue" entry; unset, that entry does nothing. */
    @JvmStatic
    var leadQueue: Any? = null

    /** Starts a voice capture from the palette. */
    @JvmStatic
    var voiceCapture: VoiceCapture? = null

    fun interface PaletteHandler {
        fun open(context: Context, typeId: String?, query: String)
    }

    fun interface VoiceCapture {
        fun start(context: Context)
    }
}
