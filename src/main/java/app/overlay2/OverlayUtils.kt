package app.overlay2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import app.overlay.PopupView
import app.util.Prefs
import com.synoria.capture.service.OverlayService

/** Turning the side rail on and off, and the system pages it needs. */
object OverlayUtils {
    /** Turns the rail on; [onGap] hears of a permission it still lacks. */
    @JvmStatic fun enableBubble(ctx: Context, onGap: (OverlayGap?) -> Unit) {
        Prefs.sp.edit().putBoolean("bubbleStoppedByUser", false).putBoolean("buttonEnabled", true).apply()
        if (!Settings.canDrawOverlays(ctx)) {
            onGap(OverlayGap.OVERLAY)
            return
        }
        if (!OverlayService.isRunning()) ctx.startForegroundService(Intent(ctx, OverlayService::class.java))
        OverlayService.send { it.refreshButton() }
    }

    /** The rail switch: on goes through [enableBubble], off writes the pref and redraws a running rail. */
    @JvmStatic fun setRailEnabled(ctx: Context, on: Boolean) {
        if (on) enableBubble(ctx) { gap -> if (gap != null) openSettings(ctx, gap) }
        else {
            Prefs.sp.edit().putBoolean("buttonEnabled", false).apply()
            OverlayService.instance?.refreshButton()
        }
    }

    /** Ends any hide and brings the rail back, starting the service first when needed. */
    @JvmStatic fun showRail(ctx: Context) {
        if (!OverlayService.isRunning()) enableBubble(ctx) { }
        OverlayService.send { it.cancelHide() }
    }

    /** Shows [preview] over other apps as the overlay shows it, starting the rail first when needed. */
    @JvmStatic fun showPreview(ctx: Context, preview: PopupView) {
        showRail(ctx)
        OverlayService.send { it.showScreen(preview.page) }
    }

    /** Opens the system page that grants [gap]. */
    @JvmStatic fun openSettings(ctx: Context, gap: OverlayGap) {
        when (gap) {
            OverlayGap.OVERLAY -> ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** A warning while battery optimisation may stop the rail, else null. */
    @JvmStatic @JvmName("getKillWarning") fun killWarning(ctx: Context): String? {
        val ignoring = runCatching {
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)
        }.getOrDefault(true)
        return if (ignoring) null else "Battery optimisation can stop the side rail after a while."
    }

    /** The battery optimisation list, else the app's details page. */
    @JvmStatic fun openBatterySettings(ctx: Context) {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { ctx.startActivity(intent) }.isFailure) {
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
