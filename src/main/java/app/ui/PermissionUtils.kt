/*
 * Routes permission requests and starts screen capture from the overlay.
 * requestPermissionsOrSettings chooses between the notification settings page, a separate request
 * activity when no activity hosts the context, and the activity's own request.
 * startCaptureFromOverlay checks a stop callback, the overlay permission and whether the overlay
 * service runs, in that order. Only after those checks does it call configureCapture, which
 * chooses between starting screen sharing and enabling the bubble.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.synoria.capture.assist.AssistPrefs
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.assist.AssistWatch
import com.synoria.capture.assist.CaptureMode
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.PermissionRequestActivity
import com.synoria.capture.ui.StartCaptureActivity
import overlay.BubbleHelper
import app.util.AppPrefs
import app.calls.BubbleTask as ServiceFactory

object PermissionUtils {
    fun openOverlaySettings(ctx: Context) {
        // NEW_TASK lets this start from a context that is not an activity.
        ctx.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${ctx.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    @JvmStatic fun requestPermissionsOrSettings(ctx: Context, vararg perms: String) {
        // A single notification permission below API 33 cannot be requested at runtime, so the
        // app's notification settings page is opened instead.
        if (perms.size == 1 && perms[0] == "android.permission.POST_NOTIFICATIONS" && Build.VERSION.SDK_INT < 33) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If that settings screen cannot be started, the app details page is opened instead.
            try { ctx.startActivity(intent) } catch (e: Exception) {
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return
        }
        // Walk the wrapper chain to find a hosting activity, if any.
        val activity = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()
        if (activity == null) {
            // With no activity in the wrapper chain, a separate activity receives a copy of the
            // permission names and makes the request.
            ctx.startActivity(
                Intent(ctx, PermissionRequestActivity::class.java)
                    .putExtra("perms", perms.copyOf())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // The result is delivered to the found activity's permission callback.
        activity.requestPermissions(perms, 31)
    }

    /**
     * Returns a message for the user, or an empty string when there is nothing to show.
     */
    fun startCaptureFromOverlay(ctx: Context): String {
        // If a stop callback is registered, it is run and the method returns. No permission or
        // service check happens.
        CaptureActions.onProjectionStopped?.let { stop -> stop(ctx); return "" }
        if (!Settings.canDrawOverlays(ctx)) {
            openOverlaySettings(ctx)
            return "Allow \"Display over other apps\" first."
        }
        if (!OverlayService.isRunning()) {
            // fromAssistant is true exactly when this app is not the default assistant.
            val fromAssistant = !AssistSetup.isDefaultAssistant(ctx)
            configureCapture(ctx, fromAssistant)
            return ""
        }
        // When the overlay is already running, the hosting activity, if any, is moved to the
        // background.
        generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.moveTaskToBack(true)
        return "Open the screen you want, then tap Find Records."
    }

    fun configureCapture(ctx: Context, fromAssistant: Boolean) {
        // These flags are written before the overlay check, so they are saved even when the method
        // returns early.
        AppPrefs.sp.edit().putBoolean("bubbleStoppedByUser", false).apply()
        AppPrefs.sp.edit().putBoolean("buttonEnabled", true).apply()
        if (!Settings.canDrawOverlays(ctx)) {
            Toast.makeText(
                ctx,
                "The side rail needs \"Display over other apps\". Tap Allow, then switch it on for Odoo Quick Capture.",
                Toast.LENGTH_LONG,
            ).show()
            openOverlaySettings(ctx)
            return
        }
        // If the status lookup fails, the result is null. That counts as unable to capture and as
        // not the default assistant.
        val status = runCatching { AssistSetup.status(ctx) }.getOrNull()
        val useSystemSharedOnly = status?.canCapture != true
        val alreadyDefaultAssistant = status?.isDefaultAssistant == true

        val keepSharing = AssistPrefs.keepSharing(ctx)
        // Decides between starting screen sharing right away and showing the bubble.
        val presentSharedByDefault = when (AssistPrefs.mode(ctx)) {
            CaptureMode.SCREEN_SHARING -> keepSharing
            CaptureMode.ASSISTANT -> false
            // With canCapture false, default assistant false, fromAssistant true and keepSharing
            // true, this gives true. Any one of these changing gives false.
            CaptureMode.AUTO -> useSystemSharedOnly && !alreadyDefaultAssistant && fromAssistant && keepSharing
        }
        AssistWatch.check(ctx)

        if (presentSharedByDefault) {
            ctx.startActivity(Intent(ctx, StartCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            BubbleHelper.enableBubble(ctx, ServiceFactory(ctx, 2))
        }
    }
}
