package com.synoria.capture.assist

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.assist.state.ChatHeaderParser
import app.assist.state.ChatLine
import app.assist.state.ChatScanner
import scan.DiagnosticsLog
import scan.ScanError
import scan.ScanResult
import app.util.AccessibilityNodes

/**
 * Accessibility service that reads the open chat on request. It does nothing on its own:
 * [onAccessibilityEvent] is empty, and a [ChatScanner] runs only when [read] is called.
 */
class WaAutoReadService : AccessibilityService() {

    /** The scan in progress, if any; [read] replaces it and [cancelRead] stops it. */
    @Volatile private var run: ChatScanner? = null

    /**
     * A fresh set of actions bound to this service; read() gives one to each scanner.
     */
    private fun actions(): DiagnosticsLog = object : DiagnosticsLog {
        override fun root(): ChatLine? {
            // Active window first, else the first window showing one of the scanned packages.
            val root = rootInActiveWindow
                ?: windows.orEmpty().firstOrNull { window ->
                    window.root?.packageName?.toString()?.let { it in ChatHeaderParser.whatsappPackages } == true
                }?.root
            return root?.let {
                AccessibilityNodes.toNodeSnapshot(it, resources.displayMetrics.heightPixels, 0)
            }
        }

        override fun screenHeight(): Int = resources.displayMetrics.heightPixels

        override fun foregroundPackage(): String? {
            // Active window first, else the first window showing one of the scanned packages.
            val root = rootInActiveWindow
                ?: windows.orEmpty().firstOrNull { window ->
                    window.root?.packageName?.toString()?.let { it in ChatHeaderParser.whatsappPackages } == true
                }?.root
            return root?.packageName?.toString()
        }

        override fun click(target: ChatLine): Boolean {
            // Only the active window is searched here, not the fallback windows used by root(), so
            // this returns false when there is no active window.
            val root = rootInActiveWindow ?: return false
            val row = AccessibilityNodes.findNode(target, root) ?: return false
            // Click the node itself or its nearest clickable ancestor.
            var container: AccessibilityNodeInfo? = row
            // If no node up to the top is clickable, nothing is clicked and false is returned.
            while (container != null && !container.isClickable) container = container.parent
            return container?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
        }

        override fun back(): Boolean = performGlobalAction(GLOBAL_ACTION_BACK)

        override fun scroll(): Boolean {
            // Depth-first search for the first scrollable node.
            fun find(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
                // The root itself may match; otherwise the first match in pre-order wins, and null
                // children are skipped.
                if (node.isScrollable) return node
                for (i in 0 until node.childCount) {
                    val child = node.getChild(i) ?: continue
                    find(child)?.let { return it }
                }
                return null
            }
            val root = rootInActiveWindow ?: return false
            val scrollable = find(root) ?: return false
            return scrollable.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        }

        override fun now(): Long = SystemClock.elapsedRealtime()
    }

    /**
     * Run one scan on the main looper, polling every 250 ms until the scanner yields a result,
     * and hand that result to [done]. A failure is delivered as a [ScanError].
     */
    fun read(done: (ScanResult) -> Unit) {
        // The earlier scanner is only flagged; its posted ticks are not removed.
        run?.cancelled = true // one scan at a time: a new read cancels the previous one
        val scanner = ChatScanner(actions())
        run = scanner
        val tick = object : Runnable {
            override fun run() {
                // Errors as well as exceptions become a ScanError, so done is still called and run
                // is cleared.
                val result = try {
                    scanner.next()
                } catch (e: Throwable) {
                    ScanError("error")
                }
                // Null means the scan is not finished yet.
                if (result == null) {
                    main.postDelayed(this, 250L)
                    return
                }
                // Cleared before done, so a read() started from inside done keeps its new scanner
                // in run.
                this@WaAutoReadService.run = null
                Log.i(
                    "OQC_SCAN",
                    "auto-read result=${result::class.java.simpleName} " +
                        "clicks=${scanner.tapCount} backs=${scanner.backCount}",
                )
                done(result)
            }
        }
        // read() returns at once; next() and done always run on the main thread.
        main.post(tick)
    }

    /** Stop the scan in progress without delivering a result. */
    fun cancelRead() {
        run?.cancelled = true
    }

    /**
     * Set when the service is constructed, so it exists before any read().
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Identity check, so an older instance unbinding late does not clear a newer one.
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    // Events are ignored; reading happens only through read().
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /** The connected instance, if the service is bound. */
        @Volatile
        var instance: WaAutoReadService? = null

        /** Connected right now? */
        fun connected(): Boolean = instance != null

        /** Enabled in system settings? (May be true while not yet connected.) */
        fun enabledInSettings(ctx: Context): Boolean = runCatching {
            // A missing setting counts as empty and gives false; any exception also gives false.
            val enabled = Settings.Secure.getString(
                ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: ""
            // Substring match on the "package/class" component name.
            enabled.contains("${ctx.packageName}/${WaAutoReadService::class.java.name}")
        }.getOrDefault(false)
    }
}
