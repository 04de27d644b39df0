/*
 * Runs the floating bubble's show/hide logic on the main thread. refresh() turns sensor readings
 * from BubbleSignalHub into a Snapshot, feeds it to the VisibilityTracker, and then applies the
 * tracker's Decision to the FloatingBubble view. It also schedules the next deadline and tells
 * listeners and the notification when something changed. User actions (taps, interaction, hide,
 * showAgain) move the tracker's deadlines first and then call refresh(). hide and showAgain also
 * store the hide end in AppSettings. start2() must run once before anything else; it wires the
 * sensors and the settings listener, then runs syncSettings() before the first refresh().
 */
package app.bubble

import app.calls.ActionDispatcher
import app.dispatch.TaggedRunnable
import app.form.AppSettings
import app.form.SettingsData
import app.overlay.BubbleMode
import app.overlay.FloatingBubble
import app.overlay.SettingsListener
import app.runtime.ComponentFactory
import app.ui3.BottomSheetLayout
import app.ui3.ButtonRoleDelegate
import app.ui3.ClickHandler
import app.ui3.Drawables
import app.ui3.OverlaySheet
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DimensionUtils
import app.util.Prefs
import com.synoria.capture.service.OverlayService
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Drives the floating bubble: derives its visibility from the host sensors and the bubble
 * settings, shows or removes the [FloatingBubble] view and notifies the registered listeners.
 */
class BubbleController(
    val service: OverlayService,
    wm: WindowManager,
    val settingsStore: SettingsListener,
) {
    /** Main-thread handler for the deadline and idle ticks. */
    val mainHandler = Handler(Looper.getMainLooper())
    /** Visibility deadlines and the current decision inputs. */
    val timers = VisibilityTracker(AppSettings.settings.bubble)
    /** Screen, keyguard, audio and call sensors. */
    val sensorFilter = BubbleSignalHub(service, wm, mainHandler, DispatchRunnable(this, 0))
    /** Snackbar host for the "rail hidden" notice with its Undo action. */
    val snackbarHost = SnackbarHost(service)
    /** Last sensor snapshot handed to [timers]. */
    var lastState: Snapshot? = null
    /** Last decision reported to the listeners. */
    var lastSnapshot: Decision? = null
    /**
     * Together with isForeground, this makes the snapshot count as engaged.
     */
    var interacting = false

    /** Set while the call card is up; the bubble then stays hidden (Snapshot.callCardVisible). */
    var hiddenForCall = false

    /**
     * Guards start2() so that receivers, callbacks and listeners are registered only once.
     */
    var started = false
    /**
     * Holds the dispatcher built around the settings-store listener in start2().
     */
    var settingsListener: ActionDispatcher? = null
    /** Whether the rail is currently meant to be up; drives the idle tick. */
    var railVisible = false
    /**
     * Reset to zero whenever the rail's intended visibility flips in refresh().
     */
    var idleCounter = 0

    /** The bubble view, created on first show and removed when hidden. */
    @JvmField
    var bubbleView: FloatingBubble? = null
    /**
     * The component whose sheet rebuild() detaches before it builds a replacement.
     */
    var undoSnackbar: ComponentFactory? = null
    /**
     * Posted by refresh() for the decision's next wake time; it simply runs another refresh.
     */
    val hideRunnable = Runnable { refresh() }
    /**
     * The one-second idle tick, posted only while railVisible is true.
     */
    val refreshRunnable = TaggedRunnable(19, this)

    /**
     * Registered on the application in start2().
     */
    val lifecycleCallbacks = ActivityWatcher(this)

    /**
     * Builds a snapshot of every input to the decision from the hub, the display, the preferences
     * and this controller's flags. It changes no state.
     */
    fun buildState(): Snapshot {
        val hub = sensorFilter
        val engaged = if (!interacting) isForeground else true
        // A tap on the edge tab (onEdgeTabTapped) brings the bubble out for a while, also in front
        // of the app's own screens.
        val hasClients = isForeground && timers.peekUntil <= System.currentTimeMillis()
        val callFlag = hiddenForCall
        // Both the preference (true by default) and the overlay permission are required.
        val buttonEnabled = Prefs.sp.getBoolean("buttonEnabled", true) && Settings.canDrawOverlays(service)
        var bars = BarsState.UNKNOWN
        val context = hub.context
        val displayMetrics = context.resources.displayMetrics
        val interactive = hub.interactive
        val keyguardLocked = hub.keyguardLocked
        // A square display counts as portrait.
        val landscape = displayMetrics.widthPixels > displayMetrics.heightPixels
        // Screens narrower than 600 dp on their smallest side count as phones.
        val phone = context.resources.configuration.smallestScreenWidthDp < 600
        val insets = hub.barsWatcher.evidence
        val navVisible = insets.navVisible
        val statusVisible = insets.statusVisible
        // There is a fallback chain: explicit inset visibility first, then legacy flags, then
        // strip heights. If none of them is available, bars stay UNKNOWN.
        if (statusVisible == null && navVisible == null) {
            val flags = insets.legacyFlags
            if (flags != null) {
                // SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN
                bars = if ((flags.toInt() and 6) != 0) BarsState.BARS_HIDDEN else BarsState.BARS_VISIBLE
            } else {
                val displayHeight = insets.stripHeightPx
                if (displayHeight > 0) {
                    val contentHeight = insets.stripHeightBarsVisiblePx
                    if (contentHeight > 0) {
                        // For example, strip heights of 2400 and 2340 differ by 60, which is at
                        // least 20, so the bars count as hidden. A difference of 10 counts as
                        // visible.
                        bars = if (displayHeight - contentHeight >= 20) BarsState.BARS_HIDDEN else BarsState.BARS_VISIBLE
                    }
                }
            }
        } else {
            // A known status-bar state decides. Only when it is unknown does a hidden navigation
            // bar give BARS_HIDDEN; otherwise the result is visible.
            bars = when {
                statusVisible == false -> BarsState.BARS_HIDDEN
                statusVisible == true -> BarsState.BARS_VISIBLE
                navVisible == false -> BarsState.BARS_HIDDEN
                statusVisible == true && navVisible == true -> BarsState.BARS_VISIBLE
                else -> BarsState.BARS_VISIBLE
            }
        }
        return Snapshot(
            interactive,
            keyguardLocked,
            landscape,
            phone,
            bars,
            hub.mediaPlaying,
            hub.inCall,
            callFlag,
            engaged,
            hasClients,
            buttonEnabled,
        )
    }

    /** User interaction pushes pending reveal and on-request deadlines out (5 s and 1 min from now). */
    fun onUserActivity() {
        val now = System.currentTimeMillis()
        val tracker = timers
        tracker.lastChangeAt = now
        val reveal = tracker.peekUntil
        if (reveal > now) {
            // Only a reveal that is still running is extended. For example, one ending 2 s from
            // now is pushed to 5 s, while one ending 8 s from now keeps its end.
            tracker.peekUntil = Math.max(reveal, 5000L + now)
        }
        val shown = tracker.summonUntil
        if (shown > now) {
            // Likewise, a running summon is stretched to at least one minute from now; expired
            // ones stay expired.
            tracker.summonUntil = Math.max(shown, now + 60000L)
        }
        refresh()
    }

    /** A tap on the edge tab reveals the rail for a short while. No-op unless the edge tab is showing. */
    fun onEdgeTabTapped() {
        val now = System.currentTimeMillis()
        val tracker = timers
        // The tracker decides for the current time before the reveal is set, so taps while the
        // bubble is fully shown or hidden change nothing.
        if (tracker.decide(now).visibility == Visibility.EDGE_TAB) {
            tracker.peekUntil = 5000L + now
            tracker.lastChangeAt = now
            refresh()
        }
    }

    /** Applies the current bubble settings to the tracker and the bubble view. */
    fun syncSettings() {
        val now = System.currentTimeMillis()
        val s = AppSettings.settings
        val o = s.bubble
        val tracker = timers
        tracker.lastEventAt = now
        // The tracker gets the clamped copy, but the view below receives the raw options.
        val h = o.coerced()
        tracker.options = h
        tracker.hiddenIndefinitely = o.hiddenIndefinitely
        // Turning show-only-on-request off drops any running summon.
        if (!h.showOnlyOnRequest) {
            tracker.summonUntil = 0L
        }
        tracker.update(now)
        val m = s.bubbleHiddenUntil
        tracker.lastEventAt = now
        // A negative stored end becomes 0. A hide end in the future clears running reveals and
        // summons, so that neither keeps the bubble out during the hide.
        tracker.manualUntil = Math.max(0L, m).also {
            if (it > now) {
                tracker.peekUntil = 0L
                tracker.summonUntil = 0L
            }
        }
        tracker.update(now)
        bubbleView?.applyOptions(o)
    }

    /**
     * Detaches the previous sheet, if any, before it creates a new component. The new sheet then
     * renders hideSheet() when attached.
     */
    fun rebuild() {
        val u = undoSnackbar
        if (u != null) (u.tertiary as OverlaySheet).detach()
        val cb = BubbleCallback(this, 1)
        val m = DispatchRunnable(this, 2)
        val u1 = service
        val u2 = ComponentFactory(u1, cb, m)
        val u3 = u2.tertiary as OverlaySheet
        OverlaySheet.attach(u3) { ctx -> hideSheet(ctx, u3, cb, m) }
        undoSnackbar = u2
    }

    /** The options sheet: one row per [HideDuration]; a tap closes the sheet, then hides the rail. */
    fun hideSheet(ctx: Context, sheet: OverlaySheet, onPick: ActionHandler, onClosed: Listener): BottomSheetLayout {
        val layout = BottomSheetLayout(ctx, "Hide the side rail")
        val card = RowGroupView(ctx)
        // The rows follow the declaration order of HideDuration.
        for (d in HideDuration.values()) {
            // A tap detaches the sheet first, fires the close listener, and only then passes the
            // chosen duration on.
            card.addRow(SettingsRow(ctx, d.label, d.detail, onClick = { sheet.detach(); onClosed.fire(); onPick.onAction(d) }))
        }
        layout.content.addView(card)
        return layout
    }

    /** Starts the sensors, the settings listener and the activity tracking, then runs the first pass. */
    fun start2() {
        if (started) return
        started = true
        // The static references are set before the first refresh, so listeners and the status
        // object can reach this controller.
        edgeTab = this
        EdgeTabStatus.service = this
        val hub = sensorFilter
        // The hub is initialized once. Its interactive and keyguard flags are read directly,
        // because the receiver only reports later changes.
        if (!hub.started) {
            hub.started = true
            hub.interactive = hub.powerManager.isInteractive
            hub.keyguardLocked = hub.keyguardManager.isKeyguardLocked
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            ContextCompat.registerReceiver(hub.context, hub.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // If registration throws, the error is ignored and playback changes are simply not
            // reported.
            runCatching { hub.audioManager.registerAudioPlaybackCallback(hub.playbackWatcher, hub.handler) }
            // The same media-or-game rule as AudioPlaybackWatcher; if the query fails, playback
            // counts as not playing.
            hub.mediaPlaying = runCatching {
                val configs = hub.audioManager.activePlaybackConfigurations
                configs.any { config ->
                    val usage = config.audioAttributes.usage
                    usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME
                }
            }.getOrDefault(false)
            hub.inCall = hub.isInCall()
            // Mode-change listening needs API 31 or later; on older versions the call state is
            // read only at start and on playback changes.
            if (Build.VERSION.SDK_INT >= 31) {
                val listener = ModeWatcher(hub)
                hub.modeWatcher = listener
                runCatching {
                    hub.audioManager.addOnModeChangedListener(ContextCompat.getMainExecutor(hub.context), listener)
                }
            }
            // The bars watcher is attached only while the screen is interactive.
            if (hub.interactive) {
                hub.barsWatcher.attach()
            }
        }
        val listener = BubbleCallback(this, 0)
        val store = AppSettings.getStore()
        store.listeners.add(listener)
        settingsListener = ActionDispatcher(store, 15, listener)
        service.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // syncSettings() has to run first, so that the first decision uses the stored options and
        // hide end.
        syncSettings()
        refresh()
    }

    /** One full pass: snapshot → decision → bubble view → next deadline → listeners and notification. */
    fun refresh() {
        val now = System.currentTimeMillis()
        val state = buildState()
        // The tracker is updated only when the snapshot differs from the last one.
        if (state != lastState) {
            lastState = state
            val tracker = timers
            tracker.lastEventAt = now
            // Playback in either the new or the previous snapshot stamps lastUserAt, so both
            // starting and stopping media count.
            if (state.mediaPlaying || tracker.snapshot.mediaPlaying) {
                tracker.lastUserAt = now
            }
            tracker.snapshot = state
            tracker.update(now)
        }
        val result = timers.decide(now)
        val reason = result.reason
        // While the rail is meant to be up, a one-second idle tick runs.
        val intended = result.visibility != Visibility.HIDDEN || reason == BubblePolicy.DISABLED
        if (intended != railVisible) {
            railVisible = intended
            idleCounter = 0
            mainHandler.removeCallbacks(refreshRunnable)
            // Any pending tick is removed first, so at most one tick is queued.
            if (intended) mainHandler.postDelayed(refreshRunnable, 1_000L)
        }
        if (result.visibility === Visibility.HIDDEN) {
            bubbleView?.let {
                it.remove()
                bubbleView = null
            }
        } else {
            // A new view gets its back reference and options before it is stored and attached.
            val view = bubbleView ?: OverlayService.createBubbleController(settingsStore.windowHost)
                .also {
                    it.controller = this
                    it.applyOptions(timers.options)
                    bubbleView = it
                }
            view.ensureAttached()
            val desired = if (result.visibility === Visibility.VISIBLE) BubbleMode.BUBBLE else BubbleMode.EDGE_TAB
            val faded = result.faded
            val root = view.view
            // Mode-specific state is reset only when the mode actually changes. Switching to the
            // edge tab collapses the view and clears its drag offset.
            if (desired != view.mode) {
                view.animator?.cancel()
                view.mode = desired
                if (desired == BubbleMode.EDGE_TAB) {
                    view.expanded = false
                    view.dragOffset = 0f
                }
                view.applyMode()
                view.updateLayout()
                view.updateAppearance()
                root.invalidate()
                // Pop the bubble in when switching to it, unless animations are reduced.
                if (desired == BubbleMode.BUBBLE && !DimensionUtils.reduceMotion(view.context)) {
                    // Switching to the bubble scales it from 70% to 100% over 200 ms.
                    root.scaleX = 0.7f; root.scaleY = 0.7f
                    root.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200L)
                        .setInterpolator(DecelerateInterpolator()).start()
                } else {
                    root.scaleX = 1.0f; root.scaleY = 1.0f
                }
            }
            if (view.mode == BubbleMode.BUBBLE) {
                // Fading applies only in bubble mode, with animation unless reduced motion is on.
                view.setFaded(faded, !DimensionUtils.reduceMotion(view.context))
            }
            view.applyInsets(sensorFilter.barsWatcher.evidence)
        }
        mainHandler.removeCallbacks(hideRunnable)
        val nextTransition = result.wakeAt
        if (nextTransition != null) {
            // The timer fires at least 45 ms out. For example, a wake time 3000 ms ahead gives
            // 3005 ms, and one already past gives 45 ms.
            mainHandler.postDelayed(hideRunnable, Math.max(40L, nextTransition.toLong() - now) + 5)
        }
        // Listeners and the notification only hear about changes of visibility, reason or fade.
        val before = lastSnapshot
        // The first decision has no predecessor, so it is always reported.
        if (before != null && before.visibility == result.visibility && before.reason == result.reason &&
            before.faded == result.faded
        ) {
            return
        }
        lastSnapshot = result
        EdgeTabStatus.state = result
        for (listener in EdgeTabStatus.listeners) {
            // A listener that throws is skipped, and the remaining listeners still run.
            runCatching { listener() }
        }
        service.updateNotification()
    }

    /** Hides the rail until the end of [choice], or until it is turned on again when [choice] has no end.
     *  With [showUndo], shows a snackbar that says so and offers Undo. */
    fun hide(
        choice: HideDuration = HideDuration.UNTIL_TURNED_ON,
        showUndo: Boolean = true,
    ) {
        val now = System.currentTimeMillis()
        // A null end means the hide lasts until the rail is turned on again; manualUntil is then 0
        // and hiddenIndefinitely carries the hide.
        val endsAt = choice.endsAt(now)
        val tracker = timers
        tracker.lastEventAt = now
        tracker.peekUntil = 0L
        tracker.summonUntil = 0L
        tracker.peeked = false
        if (endsAt == null) {
            tracker.hiddenIndefinitely = true
        } else {
            tracker.hiddenIndefinitely = false
        }
        tracker.manualUntil = endsAt ?: 0L
        tracker.update(now)
        // The hide end is persisted as well, so a later syncSettings() restores the same hide.
        AppSettings.updateSettings(hideEndUpdate(endsAt))
        refresh()
        if (showUndo) {
            val what = if (endsAt == null) "until you turn it on" else "until ${EdgeTabStatus.timeText(endsAt)}"
            val msg = "The side rail is hidden $what."
            val onUndo = DispatchRunnable(this, 1)
            val host = snackbarHost
            // An existing snackbar is removed first, so only one is shown at a time.
            host.dismiss()
            val owner = host.service
            // Without the overlay permission, no snackbar appears; the hide still applies.
            if (Settings.canDrawOverlays(owner)) {
                val context = DimensionUtils.themed(owner)
                val palette = DimensionUtils.getThemeColorsFor(context)
                val dark = palette.isDark
                val layout = LinearLayout(context)
                layout.orientation = LinearLayout.HORIZONTAL
                layout.gravity = 16
                layout.background = Drawables.rounded(context, if (dark) -12961220 else -13882322, 8)
                layout.elevation = DimensionUtils.dpFloat(context, 4.0f)
                layout.setPaddingRelative(
                    DimensionUtils.dp(context, 16),
                    DimensionUtils.dp(context, 4),
                    DimensionUtils.dp(context, 4),
                    DimensionUtils.dp(context, 4),
                )
                val label = TextStyles.text(context, msg, TextStyle2.Subhead, -1)
                val labelParams = LinearLayout.LayoutParams(0, -2, 1.0f)
                labelParams.topMargin = DimensionUtils.dp(context, 8)
                labelParams.bottomMargin = DimensionUtils.dp(context, 8)
                layout.addView(label, labelParams)
                val undo = TextView(context)
                undo.text = "Undo"
                TextStyles.applyStyle(undo, TextStyle2.SubheadStrong, if (dark) palette.accent else -3026474)
                undo.gravity = 17
                undo.minHeight = DimensionUtils.dp(context, 48)
                undo.setPaddingRelative(DimensionUtils.dp(context, 14), 0, DimensionUtils.dp(context, 14), 0)
                undo.isClickable = true
                undo.contentDescription = "Undo"
                undo.isFocusable = true
                undo.accessibilityDelegate = ButtonRoleDelegate()
                undo.setOnClickListener { host.dismiss(); onUndo.run() }
                layout.addView(undo)
                layout.contentDescription = msg
                layout.accessibilityLiveRegion = 1
                val displayMetrics = context.resources.displayMetrics
                // Width is the screen width minus 32 dp, capped at 420 dp. For example, a 360 dp
                // screen gives 328 dp.
                val params = WindowManager.LayoutParams(
                    Math.min(
                        displayMetrics.widthPixels - DimensionUtils.dp(context, 32),
                        DimensionUtils.dp(context, 420),
                    ),
                    -2, 2038, 552, -3,
                )
                params.gravity = 81
                params.y = DimensionUtils.dp(context, 24)
                // If adding the window fails, the host keeps no view and no auto-dismiss is
                // scheduled.
                val added = runCatching { host.windowManager.addView(layout, params) }
                if (added.isSuccess) {
                    host.view = layout
                    if (!DimensionUtils.reduceMotion(context)) {
                        layout.alpha = 0.0f
                        layout.animate().alpha(1.0f).setDuration(250L).start()
                    }
                    // The snackbar dismisses itself after 5 seconds unless Undo closes it earlier.
                    host.handler.postDelayed(host.dismissRunnable, 5000L)
                }
            }
        }
    }

    /** Ends any rail hide and brings the rail back; with show-only-on-request it stays up for a minute. */
    fun showAgain() {
        snackbarHost.dismiss()
        val now = System.currentTimeMillis()
        val tracker = timers
        tracker.lastEventAt = now
        tracker.manualUntil = 0L
        tracker.hiddenIndefinitely = false
        tracker.update(now)
        tracker.lastChangeAt = now
        // With show-only-on-request, the rail is summoned for 60 s. Otherwise the tracker is
        // marked as peeked when it still reports hidden or has a reason to hide.
        if (tracker.options.showOnlyOnRequest) {
            tracker.summonUntil = 60000L + now
        } else if (tracker.hidden || tracker.reasonFor(now) != null) {
            tracker.peeked = true
        }
        tracker.peekUntil = 0L
        tracker.update(now)
        // Passing 0 stores no hide end and clears hiddenIndefinitely.
        AppSettings.updateSettings(hideEndUpdate(0L))
        refresh()
    }

    /** The settings change that stores the rail's hide end; null means hidden until turned on. */
    private fun hideEndUpdate(endsAt: Long?): (Any?) -> Any? = { s ->
        val settings = s as SettingsData
        settings.copy(bubbleHiddenUntil = endsAt ?: 0L, bubble = settings.bubble.copy(hiddenIndefinitely = endsAt == null))
    }

    /**
     * Static state shared with buildState() and with code that looks up the running controller.
     */
    companion object {
        /** Set while one of the app's own screens is in front; the bubble then steps back to the edge tab. */
        @JvmStatic
        @Volatile
        var isForeground = false

        /** The running controller, if any. */
        @JvmStatic
        @Volatile
        var edgeTab: BubbleController? = null
    }
}
