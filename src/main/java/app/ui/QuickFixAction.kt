/*
 * Runs a fix chosen by kind on the given settings page. Kind 0 opens the battery optimization
 * settings and falls back to the app's details screen. Kinds 1 and 2 both resize the page, and
 * kind 3 pastes. Kind 4 posts a DispatchRunnable2 on the page body. Any other kind resets the
 * overlay button's position and shows a confirmation.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import app.calls.DispatchRunnable2
import com.synoria.capture.service.OverlayService
import app.ui.AssistSettingsPage as RuleEditor

class QuickFixAction(
    private val subject: RuleEditor,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val context = subject.context
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from whatever context the page
                // holds.
                val intent = Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Falls back to the app's details page when the battery list can't be opened.
                if (runCatching { context.startActivity(intent) }.exceptionOrNull() != null) {
                    // If the fallback also fails, the error is swallowed and nothing opens.
                    runCatching {
                        context.startActivity(
                            Intent(
                                "android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + context.packageName)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
            1 -> subject.resize()
            2 -> subject.resize()
            3 -> subject.pasteInto(PasteCallback(0))
            4 -> run {
                val subject = subject
                // Posting delays the dispatch until the body's message queue runs it, after the
                // current UI work.
                subject.body.post(DispatchRunnable2(11, subject))
            }
            else -> run {
                val subject = subject
                val overlay = OverlayService.instance
                // The safe call skips the reset when no overlay instance exists, but the message
                // is shown either way.
                overlay?.resetButtonPosition()
                subject.host.showMessage("Position reset")
            }
        }
    }
}
