/*
 * Handles one of two callbacks, picked by the mode given at construction. Mode 0 turns an
 * assistant test result into a tone and message for the settings page, stores a verification time
 * unless the test failed, clears the page's testing flag and redraws. Any other mode stores the
 * keep-sharing choice and redraws.
 */
package app.ui

import app.ui3.Tone
import com.synoria.capture.assist.AssistKind
import com.synoria.capture.assist.AssistPrefs
import com.synoria.capture.assist.AssistResult

internal class AssistCheckHandler(private val owner: CaptureSettingsPage, private val mode: Int) : Function1<Any?, Unit> {
    override operator fun invoke(p: Any?) {
        when (mode) {
            0 -> {
                // In mode 0 the argument must be an AssistResult, or the cast throws.
                val r = p as AssistResult
                // The screenshot is released first and is not read again here.
                r.screenshot?.recycle()
                val (tone: Tone, message: String) = when (r.kind) {
                    // Missing parsed data or text counts as 0 characters, so 120 characters in 350
                    // ms gives "Works. Read 120 characters in 350 ms."
                    AssistKind.TEXT -> Tone.Success to "Works. Read ${r.parsed?.text?.length ?: 0
                    } characters in ${r.timings.totalMs} ms."
                    AssistKind.PROTECTED -> Tone.Success to "Works. Android answered; this screen is protected, so nothing was read."
                    AssistKind.OWN_APP -> Tone.Success to
                        "Works. Android answered, but it only showed Quick Capture's own " +
                            "screen, which is ignored on purpose. Tap Find Records in another " +
                            "app to see a real capture."
                    AssistKind.OCR_FALLBACK -> Tone.Success to "Works with the picture only."
                    AssistKind.TIMEOUT, AssistKind.NOT_READY -> Tone.Danger to
                        ("The test did not work: ${r.problem ?: "Android did not answer"}" +
                            ". Check that Quick Capture is your digital assistant.")
                }
                owner.status = tone to message
                // Only TIMEOUT and NOT_READY count as failure. Every other kind, including
                // PROTECTED and OWN_APP, stores the current time in milliseconds as verified.
                if (r.kind != AssistKind.NOT_READY && r.kind != AssistKind.TIMEOUT) {
                    AssistPrefs.setVerified(owner.context, System.currentTimeMillis())
                }
                owner.testing = false
                // The testing flag is cleared either way, but the page redraws only while its body
                // is attached to a window.
                if (owner.body.isAttachedToWindow) owner.refresh()
                return
            }
            else -> {
                // Any mode other than 0 expects a Boolean argument.
                val on = p as Boolean
                AssistPrefs.setKeepSharing(owner.context, on)
                owner.refresh()
                return
            }
        }
    }
}
