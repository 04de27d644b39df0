/*
 * Runs one capture-settings action per kind against a CaptureSettingsPage: assistant setup, a test
 * capture, navigation, stopping the overlay service or configuring capture permission. Every kind
 * returns Unit.
 */
package app.ui

import android.content.Intent
import com.synoria.capture.assist.AssistCapture
import com.synoria.capture.assist.AssistSetupScreen
import com.synoria.capture.service.OverlayService
import app.ui.AssistantRegistry
import app.ui.PermissionUtils
import overlay.PanelScreen

class AssistSetupAction(private val owner: CaptureSettingsPage, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> AssistantRegistry.provider.openSetup(owner.context)
            1 -> {
                // The testing flag stops a second test from starting while one is running; the
                // status is cleared and the page refreshed before the request is sent.
                if (!owner.testing) {
                    owner.testing = true
                    owner.status = null
                    owner.refresh()
                    AssistCapture.request(owner.context, cb = AssistCheckHandler(owner, 0))
                }
                return Unit
            }
            2 -> owner.host.navigateTo(AssistSetupScreen())
            3 -> {
                // The overlay service is stopped first so that the refresh that follows reflects
                // the stopped state.
                owner.context.stopService(Intent(owner.context, OverlayService::class.java))
                owner.refresh()
            }
            4 -> PermissionUtils.configureCapture(owner.context, true)
            else -> owner.host.navigateTo(PanelScreen(0))
        }
        return Unit
    }
}
