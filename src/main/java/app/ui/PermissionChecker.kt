/*
 * Answers the SetupEnvironment questions by reading live state on every call: the assistant role,
 * overlay service and setting, screen projection, permissions and the Odoo session. Most getters
 * wrap their check in runCatching and report false, or null for the time text, when it throws. The
 * required-permission check is not wrapped.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import app.activity.StatusText
import app.bubble.EdgeTabStatus
import app.capture.model.SessionManager
import app.overlay.OverlayServiceHelper
import app.util.AiSettings
import com.synoria.capture.service.OverlayService

class PermissionChecker(@JvmField val context: Context) : SetupEnvironment {

    override val isDefaultAssistant: Boolean
        get() = runCatching { AssistantRegistry.provider.isDefaultAssistant(context) }.getOrDefault(false)

    override val isButtonEnabled: Boolean
        get() {
            // This needs both the running overlay service and the "buttonEnabled" preference,
            // which defaults to true when unset.
            return OverlayServiceHelper.isRunning() &&
                AiSettings.sp.getBoolean("buttonEnabled", true)
        }

    override val isProjecting: Boolean
        get() {
            val active = OverlayService.instance?.let { service: OverlayService ->
                service.projectionActive
            }
            // A missing service instance counts as not projecting.
            return active == true
        }

    override fun currentTimeText(): Pair<String, Boolean>? {
        // No status text is built while the button is off.
        if (!isButtonEnabled) return null
        return runCatching { StatusText.build(EdgeTabStatus.state, EdgeTabStatus::timeText) }.getOrNull()
    }

    override val hasCalendarPermissions: Boolean
        get() = runCatching {
            context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

    override val hasRequiredPermissions: Boolean
        get() = AppConfig.requiredPermissions.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    override val isServiceReady: Boolean
        get() = runCatching { SessionManager.isLoggedIn }.getOrDefault(false)

    override val isSyncEnabled: Boolean
        get() = runCatching { SessionManager.getSettings().sessionLost }.getOrDefault(false)

    /** Signed in to Odoo. */
    fun hasSession(): Boolean = isServiceReady

    /** The Odoo login has expired. */
    fun isExpired(): Boolean = isSyncEnabled

    /** Only the assistant method applies (this app is the default assistant). */
    fun assistantOnly(): Boolean = isDefaultAssistant
}
