/*
 * Stateless helpers that read platform state for the rest of the app: whether notifications can
 * show, a readable Android version label, inset and window geometry, a DeviceFacts snapshot,
 * WebView dark-mode settings, raw system properties, and Intents built from an IntentSpec. Most
 * methods branch on Build.VERSION.SDK_INT, using the newer API at level 29, 30 or 33 and an older
 * path otherwise. collectDeviceInfo passes RomDetector.ROM_PROPERTY_KEYS to readSystemProperties,
 * so the facts it returns carry the props that RomDetector.detect inspects later. Most failed
 * platform calls become defaults such as true, null, 0, false or a missing key instead of
 * exceptions.
 */
package device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebSettings
import app.calls.CompatApi
import com.synoria.capture.service.OverlayService
import java.io.BufferedReader
import java.io.InputStreamReader

object DeviceUtils {
    /** Whether the device can actually surface notifications. */
    fun canPostNotifications(ctx: Context): Boolean {
        // If the notification service cannot be read, notifications are assumed to be enabled so
        // the check does not report a false negative.
        val nmOk = try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.areNotificationsEnabled()
        } catch (t: Throwable) { true }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older levels depend on
        // the app-level switch alone.
        if (Build.VERSION.SDK_INT < 33) return nmOk
        val runtime = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        return runtime && nmOk
    }

    /**
     * Maps known API levels to marketing names. Any other value falls through to a generic label:
     * 25 gives "Android (API 25, older than supported)", while 0, negative values and levels above
     * 37 get no suffix.
     */
    fun androidVersionName(sdk: Int): String = when (sdk) {
        26 -> "Android 8.0"
        27 -> "Android 8.1"
        28 -> "Android 9"
        29 -> "Android 10"
        30 -> "Android 11"
        31 -> "Android 12"
        32 -> "Android 12L"
        33 -> "Android 13"
        34 -> "Android 14"
        35 -> "Android 15"
        36 -> "Android 16"
        37 -> "Android 17"
        else -> buildString {
            append("Android (API ")
            append(sdk)
            append(if (sdk in 1..25) ", older than supported)" else ")")
        }
    }

    fun getInsetsInfo(insets: WindowInsets): CaptureFlags {
        // API 30+ reads visibility and sizes per inset type directly. Older levels infer them from
        // the deprecated system and stable bottom insets.
        return if (Build.VERSION.SDK_INT >= 30) {
            val statusBarsVisible = insets.isVisible(WindowInsets.Type.statusBars())
            val navigationVisible = insets.isVisible(WindowInsets.Type.navigationBars())
            val imeVisible = insets.isVisible(WindowInsets.Type.ime())
            val imeBottomInset = insets.getInsets(WindowInsets.Type.ime()).bottom
            val stableNavigationInset = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom

            CaptureFlags(
                statusBarsVisible,
                navigationVisible,
                imeVisible,
                imeBottomInset,
                stableNavigationInset,
            )
        } else {
            @Suppress("DEPRECATION")
            run {
                val systemBottom = insets.systemWindowInsetBottom
                val stableBottom = insets.stableInsetBottom
                val systemTop = insets.systemWindowInsetTop
                // The keyboard height is the part of the system bottom inset that goes beyond the
                // stable one. For example, systemBottom 900 and stableBottom 126 give
                // keyboardInset 774 and isKeyboardOpen true.
                val keyboardInset = kotlin.math.max(0, systemBottom - stableBottom)
                val hasStatusBar = systemTop > 0
                val hasNavBar = kotlin.math.min(systemBottom, stableBottom) > 0
                val isKeyboardOpen = keyboardInset > 0

                // The fourth argument adds the stable inset back, so it equals the full system
                // bottom inset when the keyboard is open (900 in the example above) and
                // stableBottom otherwise.
                CaptureFlags(
                    hasStatusBar,
                    hasNavBar,
                    isKeyboardOpen,
                    keyboardInset + stableBottom,
                    stableBottom,
                )
            }
        }
    }

    /**
     * Returns null below API 30, when the metrics call throws, or when either dimension is zero or
     * negative, so callers must supply their own fallback.
     */
    fun getWindowSize(wm: WindowManager): Pair<Int, Int>? {
        if (Build.VERSION.SDK_INT < 30) return null
        val bounds = runCatching { wm.currentWindowMetrics.bounds }.getOrNull() ?: return null
        val width = bounds.width(); val height = bounds.height()
        return if (width > 0 && height > 0) Pair(width, height) else null
    }

    fun collectDeviceInfo(ctx: Context): DeviceFacts {
        val res = ctx.resources
        val config = res.configuration
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        val mem = android.app.ActivityManager.MemoryInfo()
        // If the service is missing or the call fails, mem keeps totalMem 0, so totalRamMb below
        // becomes 0.
        if (am != null) runCatching { am.getMemoryInfo(mem) }
        // The arguments are positional, so their order must match the DeviceFacts constructor
        // exactly. Total memory is converted from bytes to MiB by dividing by 1048576.
        return DeviceFacts(
            Build.MANUFACTURER ?: "",
            Build.BRAND ?: "",
            Build.MODEL ?: "",
            Build.DEVICE ?: "",
            Build.FINGERPRINT ?: "",
            Build.HARDWARE ?: "",
            Build.VERSION.SDK_INT,
            readSystemProperties(RomDetector.ROM_PROPERTY_KEYS),
            runCatching { am?.isLowRamDevice ?: false }.getOrDefault(false),
            (mem.totalMem / 1048576L),
            // Each Android user owns a block of 100 000 UIDs.
            android.os.Process.myUid() / 100_000,
            config.fontScale,
            config.densityDpi,
            readSystemProperties(listOf("ro.sf.lcd_density"))["ro.sf.lcd_density"]?.toIntOrNull() ?: 0,
            config.screenWidthDp,
            config.screenHeightDp,
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH),
        )
    }

    /**
     * Reports the whole-display size rather than the current window size. API 30+ uses maximum
     * window metrics; older levels use the display's real metrics. Unlike getWindowSize, this
     * method does not catch failures.
     */
    fun getScreenSize(service: OverlayService): Pair<Int, Int> {
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= 30) {
            val bounds = wm.maximumWindowMetrics.bounds
            Pair(bounds.width(), bounds.height())
        } else {
            val dm = android.util.DisplayMetrics()
            @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(dm)
            Pair(dm.widthPixels, dm.heightPixels)
        }
    }

    /**
     * Configures the WebView's force-dark behaviour through the API available on
     * this platform level (29+ and 33+); failures are ignored.
     */
    fun applyForceDark(settings: WebSettings) {
        runCatching {
            when {
                // The API 33 branch is tested first because a device at 33 or above also meets the
                // 29 condition.
                Build.VERSION.SDK_INT >= 33 -> settings.isAlgorithmicDarkeningAllowed = false
                Build.VERSION.SDK_INT >= 29 -> CompatApi.disableWebForceDark(settings)
            }
        }
    }

    /**
     * Reads the given system properties via `getprop`; keys with an empty or
     * unreadable value are left out.
     */
    fun readSystemProperties(keys: List<String>): LinkedHashMap<String, String> {
        // A LinkedHashMap keeps the keys in the order they were requested.
        val out = LinkedHashMap<String, String>()
        for (key in keys) {
            val value = runCatching {
                // Each key starts its own getprop process, and only the first output line is kept.
                // Stderr is merged into the same stream.
                val process = ProcessBuilder("getprop", key).redirectErrorStream(true).start()
                val first = BufferedReader(InputStreamReader(process.inputStream)).use { it.readLine() ?: "" }
                process.destroy()
                first.trim()
            }.getOrDefault("")
            if (value.isNotEmpty()) out[key] = value
        }
        return out
    }

    /**
     * Builds an [Intent] from an [IntentSpec], substituting the `{pkg}` placeholder with
     * the app's package name.
     */
    fun buildIntent(spec: IntentSpec, context: Context): Intent {
        val pkg = context.packageName
        return Intent().apply {
            spec.action?.let { action = it }
            // A component is set only when both a package name and a class name are present. A
            // package without a class is ignored.
            spec.packageName?.let { p ->
                spec.className?.let { c -> setClassName(p, c) }
            }
            // The placeholder is replaced before parsing, so a spec URI "package:{pkg}" with
            // package name "a.b" becomes "package:a.b".
            spec.dataUri?.let { raw ->
                val subst = raw.replace("{pkg}", pkg)
                data = Uri.parse(subst)
            }
            // Every extra is added as a String, with the placeholder replaced in the value only
            // and not in the key.
            for ((k, v) in spec.extras) {
                putExtra(k, v.replace("{pkg}", pkg))
            }
            // FLAG_ACTIVITY_NEW_TASK is always added, which lets the intent start an activity from
            // a non-activity context such as a service.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
