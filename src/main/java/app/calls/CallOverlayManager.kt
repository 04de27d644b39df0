/*
 * Watches phone calls and shows a post-call sheet over other apps, all from one process-wide
 * object. A lazily created CallHost holds the settings store, the Odoo lookup and the call log:
 * getServices makes it on first use and release tears it down. startMonitoring checks the calls
 * flag and permissions through getStatus, then wires a CallPopup, a CallStateTracker and a CallTracker
 * session into a CallWatcher. It publishes them in the shared fields only when the
 * watcher starts, and stopCallMonitoring undoes all of this. showOverlay builds the sheet from a
 * CallOverlayModel, adds it to the window manager and, when a record matched, starts background
 * loads on the overlay.
 */
package app.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

import app.util.DesignSettings
import app.util.ContactSupport
import app.util.AppContextHolder
import app.util.ButtonFactory
import app.util.IconButtons


import app.core.Binding
import app.dispatch.AppServices
import app.capture.model.SessionManager
import app.rules.Language
import app.rules.TemplateContext
import app.rules.TemplateFiller
import app.ui3.AlertBanner as Banner
import app.ui3.MoveFadeRunnable
import app.ui3.SectionCard as Section
import app.ui3.SwitchRow
import app.ui3.TextStyle2 as TextStyle
import app.ui3.TextStyles as Typography
import app.ui3.ThemedViews
import app.ui3.Tone as BannerKind
import app.odoo.sync2.OdooAdapter
import app.view.Layouts as LayoutFactory
import app.ui.WindowInsetsPadder
import overlay.MaxHeightScrollView
import app.settings.SettingsStore
import app.startup.Startup

import com.synoria.capture.R
import com.synoria.capture.calls.CallPermissionActivity
import com.synoria.capture.service.OverlayService

import app.util.Dimens
import app.ui.PermissionUtils

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

object CallOverlayManager {
    /** The manager itself, for callers that read it as an instance. */
    val instance: CallOverlayManager get() = this

    // --- host ---

    var appServices: CallHost? = null

    /**
     * Locked so that two threads asking at once cannot each create a host. The application context
     * is stored, so the cached host never keeps an activity alive.
     */
    @Synchronized
    fun getServices(context: Context): CallHost {
        var host = appServices
        if (host == null) {
            host = CallHost(context.applicationContext)
            appServices = host
        }
        return host
    }

    /** The call log pager of the call history screen, on the application context. */
    fun callLogReader(context: Context): CallLogReader = CallLogReader(context.applicationContext)

    /**
     * Stop watching calls and drop the cached settings and call log of the current host.
     */
    fun release(context: Context) {
        // Detection is stopped first, under the same lock that startMonitoring holds, so a start
        // cannot interleave with the teardown.
        synchronized(this) { stopCallMonitoring() }
        // If no host exists yet, getServices creates one here, and it is then cleared like any
        // other.
        val s = getServices(context)
        val callLog = s.callLog
        // The entries are replaced while the call log's own lock is held, so code that locks it
        // sees either the old list or the empty one, never a partial state.
        synchronized(callLog.lock) {
            callLog.entries = ArrayList()
        }
        // Dropping the reference makes the next getServices build a fresh host with fresh settings
        // and call log.
        appServices = null
    }

    // --- detection ---

    @JvmStatic var callStateMonitor: CallPopup? = null

    /**
     * The running overlay service, through which a call's record opens; null while it is not
     * running.
     */
    @Volatile @JvmStatic var contactsSync: OverlayService? = null

    /**
     * Non-null only after a successful startMonitoring. Its telephony field being non-null is what
     * marks detection as running.
     */
    var phoneListeners: CallWatcher? = null

    /**
     * The session from the last successful start. On stop its fields are reset under its own
     * monitor before the reference is dropped.
     */
    var callSession: CallTracker? = null

    /**
     * Created once by startMonitoring and never cleared by stopCallMonitoring, so it survives
     * restarts. It is volatile, so a thread sees the instance another thread stored.
     */
    @Volatile var callHistory: CallLogSource? = null

    @Volatile var lastShownAt = 0L

    /** When ViewFactory2 1 last indexed the numbers; 0 until it has. */
    @Volatile var lastIndexAt = 0L

    /**
     * Used to run screen teardown on the main thread, because stopCallMonitoring can be called
     * from any thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A cached pool whose threads come from NamedThreadFactory(0) ("oqc-calls"). After a successful start it runs the host
     * task.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory(0))

    /**
     * Unregisters every telephony callback and listener of the current watcher and forgets the
     * running session and screen.
     */
    fun stopCallMonitoring() {
        // Reads the field once into a local, so every step below works on the same watcher.
        // Nothing is unregistered unless the watcher still holds its telephony manager.
        val c = phoneListeners
        if (c != null) {
            val tm = c.telephony
            if (tm != null) {
                try {
                    // On Android 12 and later the callbacks are TelephonyCallback objects. If
                    // there are no per-SIM callbacks, the single callback is removed from the
                    // default manager. Otherwise each SIM's manager is unregistered on its own,
                    // and a failure on one SIM does not stop the others.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (c.perSimCallbacks.isEmpty()) {
                            c.callback?.let { tm.unregisterTelephonyCallback(it) }
                        } else c.perSimCallbacks.forEach { (t, cb) ->
                            try { t.unregisterTelephonyCallback(cb as TelephonyCallback) } catch (_: Throwable) {}
                        }
                    }
                    // The legacy listener is detached with LISTEN_NONE on every API level, because
                    // it may have been registered instead of, or as well as, a callback.
                    c.listener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
                } catch (_: Throwable) {}
                // Extra listeners can be either kind. The type test picks listen(LISTEN_NONE) or
                // unregisterTelephonyCallback, and the second is only called where the API exists.
                c.extraListeners.forEach { (t, l) ->
                    try { if (l is PhoneStateListener) t.listen(l, PhoneStateListener.LISTEN_NONE)
                          else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) t.unregisterTelephonyCallback(l as TelephonyCallback) }
                    catch (_: Throwable) {}
                }
                c.extraListeners.clear()
                // Resets the SIM of the last-seen call to -1, so no state is carried over into
                // the next watcher.
                SimSupport.defaultSubId = -1
                // Clearing telephony is what lets a later startMonitoring register again instead
                // of returning early.
                c.callback = null; c.listener = null; c.telephony = null
                c.perSimCallbacks.clear()
            }
        }
        phoneListeners = null
        // All four fields are reset while holding the session's monitor, so any code that
        // synchronizes on the session sees them change together.
        callSession?.let { s -> synchronized(s) {
            s.pendingNumber = null; s.currentCall = null; s.state = null
        }}
        callSession = null
        // The popup is taken down through the main handler, and the field is cleared at once so
        // no new caller reaches it.
        callStateMonitor?.let { mainHandler.post(ViewFactory2(0, it)) }
        callStateMonitor = null
    }

    /**
     * Stores the new detection flag, asks for the missing call permissions when it was switched on,
     * and starts detection again from scratch.
     */
    fun restart(ctx: Context, enabled: Boolean) {
        // The flag is stored before the restart below, because startMonitoring reads the settings
        // again through getStatus.
        getServices(ctx).settings.saveSettings { SettingsUpdater(0, enabled).invoke(it) as CallSettings }
        if (enabled) {
            // Only checked when switching on. Any permission not yet granted opens the permission
            // screen. The restart still runs, and while a permission is missing getStatus reports
            // PERMISSION_MISSING and startMonitoring stops without registering.
            val missing = SimSupport.callPermissions.filter {
                ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) openPermissionActivity(ctx)
        }
        // The stop is needed because startMonitoring returns early while a watcher is running, and
        // then the new settings would not take effect.
        synchronized(this) { stopCallMonitoring() }
        startMonitoring(ctx)
    }

    /**
     * The same store as getServices(context).settings. showOverlay uses it to look up the SIM
     * label.
     */
    fun getContactStore(context: Context): SettingsStore = getServices(context).settings

    /** The call settings store (the home screen's SIM banner). */
    fun store(context: Context): SettingsStore = getContactStore(context)

    /**
     * Fold the call into a descriptive note for the capture.
     */
    fun describeCall(number: String, call: CallRecord?): String = buildString {
        // For example, a missed call gives three lines: "Phone: <formatted>", "Call: <direction>,
        // missed" and "Source: phone call". An answered call shows the formatted duration in place
        // of "missed". A null call leaves out the middle line.
        append("Phone: ").append(PhoneNumbers.formatNumber(number)).append('\n')
        if (call != null) {
            append("Call: ").append(call.direction.label())
            append(if (call.missed) ", missed" else ", " + SimSupport.formatDuration(call.durationSec))
            append('\n')
        }
        append("Source: phone call")
    }

    // --- service ---

    fun startOverlayService(ctx: OverlayService) {
        val appCtx = ctx.applicationContext
        // Turns contact matching on (PropertyMapper(8)) before the contacts permission is checked.
        getServices(appCtx).settings.saveSettings { PropertyMapper(8).invoke(it) as CallSettings }
        if (appCtx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            PermissionUtils.requestPermissionsOrSettings(appCtx, Manifest.permission.READ_CONTACTS)
        // The contacts provider is only kept while READ_CONTACTS is granted.
        val app = appCtx.applicationContext
        // The provider is set whenever the permission is granted and cleared to null otherwise, so
        // an earlier provider is dropped when access is revoked.
        ContactSupport.provider = if (app.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        ) SimSupport2(app, 0) else null
    }

    // --- dispatch ---

    @Synchronized fun startMonitoring(ctx: Context) {
        val appCtx = ctx.applicationContext
        // The global context is only filled when empty, and always with the application context.
        if (AppContextHolder.context == null) AppContextHolder.context = appCtx.applicationContext
        Startup.init(appCtx)

        try {
            // The contacts provider is refreshed on every start from both the contactsEnabled
            // setting and the permission. Any exception is swallowed, so contact setup can never
            // keep call detection from starting.
            val contactsOn = getServices(appCtx).settings.getSettings().matchContacts
            val ccApp = appCtx.applicationContext
            ContactSupport.provider = if (contactsOn && ccApp.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
            ) SimSupport2(ccApp, 0) else null
        } catch (_: Throwable) {}

        if (callHistory == null) callHistory = CallLogSource(appCtx, 0.toByte())

        // Anything other than ACTIVE (calls switched off or a permission missing) tears down a
        // running watcher and stops here.
        if (getStatus(appCtx) != CallStatus.ACTIVE) { stopCallMonitoring(); return }

        // A watcher that still holds its telephony manager is already running.
        val current = phoneListeners
        if (current != null && current.telephony != null) return

        val host = getServices(appCtx)
        val screenRef = Ref.ObjectRef<CallPopup>()
        // The screen is published at once and also placed in screenRef, which screenBinding reads.
        // If the watcher fails to start, callStateMonitor is reset below.
        val screen = CallPopup(appCtx, host.odooHelper, host.binding)
        callStateMonitor = screen
        screenRef.element = screen
        // The overlay side: each state is shown on the caller card, null takes the card down.
        val screenBinding = Binding(appCtx, screenRef)
        // The detector reaches the host and the screen only through the callbacks passed here.
        val detector = CallStateTracker(
            { host.settings.getSettings() }, { ValueSupplier(1).a() as Int }, host.callLog, host.binding, screenBinding,
            { job -> PropertyMapper(5).invoke(job) },
            { ActionDispatcher(appCtx, 4, host).invoke() as Boolean },
            { appCtx.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED },
            ContactSupport.provider, null,
            { ValueSupplier(2).a() as String? }, host.callLog
        )
        // The session feeds the detector, so a number the detector finds later goes back through
        // the session, on the next line.
        val session = CallTracker({ System.currentTimeMillis() }, detector)
        detector.onOutgoingNumber = { session.onNumberReceived(it) }
        val watcher = CallWatcher()
        watcher.context = appCtx
        watcher.perSimCallbacks = ArrayList()
        watcher.extraListeners = ArrayList()
        // start registers for the subscriptions that the current settings say to watch. Only when
        // it returns true are the session and watcher published and the host task queued. On false
        // they are dropped and only the screen reference is reset.
        if (watcher.start(session, SimSupport.watchedSubscriptions(appCtx, host.settings.getSettings()))) {
            callSession = session
            phoneListeners = watcher
            executor.execute(ViewFactory2(1, host))
        } else {
            callStateMonitor = null
        }
    }

    /**
     * The switch is checked first, so a disabled feature reports DISABLED even when permissions
     * are missing. Otherwise any single missing permission gives PERMISSION_MISSING.
     */
    fun getStatus(ctx: Context): CallStatus {
        if (!getServices(ctx).settings.getSettings().enabled) return CallStatus.DISABLED
        val missing = SimSupport.callPermissions.filter { p -> ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED }
        return if (missing.isNotEmpty()) CallStatus.PERMISSION_MISSING else CallStatus.ACTIVE
    }

    /**
     * Recomputes the missing permissions and joins their labels, as produced by Action(6), with "
     * and ". Any other CallStatus value falls through to the last text.
     */
    fun getStatusText(context: Context): String = when (getStatus(context)) {
        CallStatus.DISABLED -> "Off"
        CallStatus.ACTIVE -> "On"
        CallStatus.PERMISSION_MISSING -> {
            val missing = SimSupport.callPermissions.filter { p -> context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED }
            "Needs permission: " + missing.joinToString(" and ") { PropertyMapper(6).invoke(it) as CharSequence }
        }
        else -> "This build has no phone-call features."
    }

    // --- overlay ---

    /**
     * Builds the call sheet and adds it to the window manager. In note mode only the note and the
     * save footer are shown, without the activity sections.
     */
    fun showOverlay(ctx: Context, model: CallDetails, noteMode: Boolean) {
        val call = model.call
        val lookup = model.lookup
        val appCtx = ctx.applicationContext
        // Built with the application context, so background work does not hold the context passed
        // in.
        val runner = OdooAdapter(ctx.applicationContext, 2)
        val overlay = NoteComposer(appCtx, model, runner, noteMode)
        // Nothing is built when the overlay already has a root view or the app may not draw over
        // other apps.
        if (overlay.overlayView != null || !Settings.canDrawOverlays(appCtx)) return
        // Set only when a record matched: the Save and Close footer under the scrolling part.
        var footerView: LinearLayout? = null

        val c = overlay.themedContext
        val content = LayoutFactory.linear(c, 1)
        content.setPaddingRelative(Dimens.dp(c, 16), Dimens.dp(c, 4), Dimens.dp(c, 16), Dimens.dp(c, 20))
        val header = LinearLayout(c)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPaddingRelative(Dimens.dp(c, 4), 0, 0, 0)
        val titles = LayoutFactory.linear(c, 1)
        // Note mode wins over the call outcome. For a missed call from "Ann" the title is "Missed
        // call from Ann". For an answered call it is "Call with Ann, " followed by the formatted
        // duration.
        val title = if (noteMode) "Note for " + model.displayName()
        else if (call.missed) "Missed call from " + model.displayName()
        else "Call with " + model.displayName() + ", " + SimSupport.formatDuration(call.durationSec)
        val palette = overlay.palette
        val textColor = palette.text
        val surface = palette.surface
        val muted = palette.muted
        val titleView = Typography.text(c, title, TextStyle.Title2, textColor)
        ViewCompat.setAccessibilityHeading(titleView, true)
        titles.addView(titleView)
        val number = call.number
        // Only the first character is capitalized, so "incoming" becomes "Incoming".
        val direction = call.direction.label().replaceFirstChar { it.uppercase() }
        val formatted = PhoneNumbers.formatNumber(call.number)
        // An empty formatted number is dropped, so the subtitle is just the direction. Otherwise
        // it reads "Incoming - <number>".
        val subtitle = listOfNotNull(direction, if (formatted.isNotEmpty()) formatted else null).joinToString(" - ")
        val sim = SimSupport.simLabelForNumber(c, getContactStore(c).getSettings(), call.accountId)
        // The SIM label is appended after a middle dot only when simLabel returns one.
        val simSuffix = sim?.let { " \u00b7 $it" } ?: ""
        titles.addView(Typography.text(c, subtitle + simSuffix, TextStyle.Subhead, muted), overlay.rowParams(2))
        header.addView(titles, LinearLayout.LayoutParams(0, -2, 1.0f))
        header.addView(IconButtons.createIconButton(c, R.drawable.ic_close, "Close", muted, SaveCallLambda(overlay, 9)))
        content.addView(header)

        // With no primary record, the sheet shows problems and same-name hints and offers create
        // actions instead of the note form.
        val match = lookup.firstMatch()
        val records = lookup.matches
        if (match == null) {
            val status = lookup.status
            val sameName = lookup.sameName
            // Each failure status gets its own message. Any other status leaves problem empty,
            // which means the lookup ran and simply found nothing.
            val problem = if (status == LookupStatus.ERROR) {
                val detail = lookup.message.takeIf { !it.isBlank() }?.let { ": $it" }
                "Could not look this number up in Odoo" + (detail ?: "")
            } else if (status == LookupStatus.NOT_CONNECTED) {
                "Log in to Odoo in the app, then this number can be checked."
            } else if (status == LookupStatus.OFFLINE) {
                "Odoo was not reachable, so this number was not checked."
            } else {
                ""
            }
            if (problem.isNotEmpty()) {
                content.addView(Banner(c, BannerKind.Danger, problem, null, null), overlay.rowParams(12))
            }
            for (warning in lookup.problems) {
                content.addView(Banner(c, BannerKind.Warning, warning, null, null), overlay.rowParams(6))
            }
            if (sameName.isNotEmpty()) {
                val section = Section(c, "Same name in Odoo? (not linked to this call)")
                // At most four same-name records are listed. The display name is added only when
                // it is non-blank and differs from the name, so name "Ann Lee" with display name
                // "Ann Lee" shows no suffix.
                for (record in sameName.take(4)) {
                    val row = LinearLayout(c)
                    row.orientation = LinearLayout.HORIZONTAL
                    row.gravity = Gravity.CENTER_VERTICAL
                    row.setPaddingRelative(0, LayoutFactory.dimension(c, 1, 4f).toInt(), 0,
                        LayoutFactory.dimension(c, 1, 4f).toInt())
                    val kind = record.kind
                    val name = record.name
                    val other = record.title.takeUnless { it.isBlank() || it == name }
                    val suffix = other?.let { " - $it" } ?: ""
                    row.addView(Typography.text(c, kind.label + ": " + name + suffix, TextStyle.Subhead, textColor),
                        LinearLayout.LayoutParams(0, -2, 1.0f))
                    row.addView(ThemedViews.createChip(c, "Open", false, MatchTask(overlay, record, MatchTask.Mode.CLOSE_QUICK_ACTION_PANEL)))
                    section.addRow(row)
                }
                content.addView(section, overlay.rowParams(8))
            }
            // When the lookup failed, only a Close button is offered. Creating a lead or contact
            // is offered only after a clean miss.
            if (problem.isNotEmpty()) {
                content.addView(ButtonFactory.secondary(c, "Close", null, SaveCallLambda(overlay, 1)), overlay.rowParams(8))
            } else {
                content.addView(Banner(c, BannerKind.Warning,
                    "This number is not in Odoo. Create a lead from it: the capture form opens with the number filled in. Nothing is sent until you save there.",
                    null, null), overlay.rowParams(12))
                content.addView(ButtonFactory.primary(c, "New lead", R.drawable.ic_plus, SaveCallLambda(overlay, 2)),
                    overlay.rowParams(16))
                content.addView(ButtonFactory.secondary(c, "New contact", null, SaveCallLambda(overlay, 3)), overlay.rowParams(4))
                content.addView(ButtonFactory.secondary(c, "Not now", null, SaveCallLambda(overlay, 4)), overlay.rowParams(4))
            }
        } else {
            val kind = match.kind
            val card = Section(c, null)
            val shownName = match.title
            card.addRow(Typography.text(c, kind.label + ": " + (if (shownName.isEmpty()) match.name else shownName),
                TextStyle.Headline, textColor))
            // detailLines receives the number of other matches, for example 2 when three records
            // matched.
            for (line in CallerLabels.labelLines(match, records.size - 1, lookup.stale)) {
                card.addRow(Typography.text(c, line, TextStyle.Footnote, muted))
            }
            content.addView(card, overlay.rowParams(12))
            // Targets for the note are only offered when more than one record matched.
            if (records.size > 1) {
                val targets = LayoutFactory.linear(c, 1)
                val openLeads = records.filter { it.kind == ResultKind.LEAD && it.open }
                // The select-all box appears only for two or more open leads. It starts checked
                // when every open lead's key is already in selectedKeys, and it is kept on the
                // overlay so the overlay can update it later.
                if (openLeads.size > 1) {
                    val box = CheckBox(c)
                    box.text = "All " + openLeads.size + " open leads (same note)"
                    box.isChecked = openLeads.all { model.keys.contains(CallDetails.keyOf(it)) }
                    overlay.headerBox = box
                    box.setOnCheckedChangeListener(CheckedChangeHandler(overlay, 1, targets))
                    targets.addView(box)
                }
                // Filled after the box was added, so the box stays first in the list.
                overlay.fillRecordChecks(targets)
                val section = Section(c, "Log note on")
                section.addRow(targets)
                content.addView(section, overlay.rowParams(8))
            }
            val note = ThemedViews.createEditTextWithDefaults(c, "Not set", 0, 3, 4)
            note.addTextChangedListener(MultiTextWatcher(0, overlay))
            // A generated id lets the field's label, taken as the first child of the field, point
            // to the input through labelFor for accessibility.
            note.id = View.generateViewId()
            val noteField = ThemedViews.createLabeledField(c, "Quick note about this call", note)
            (noteField.getChildAt(0) as TextView).labelFor = note.id
            val logSwitch = SwitchRow(c, "Log this call in Odoo", onToggle = { LeadFieldSetter(overlay, 4).invoke(it as Boolean) })
            logSwitch.switch.isChecked = model.showCallLine
            val noteSection = Section(c, null)
            noteSection.addRow(noteField)
            noteSection.addRow(logSwitch)
            content.addView(noteSection)
            val statusText = Typography.text(c, "", TextStyle.Footnote, muted)
            statusText.setPaddingRelative(Dimens.dp(c, 4), Dimens.dp(c, 8), Dimens.dp(c, 4), 0)
            overlay.logPreview = statusText
            content.addView(statusText, overlay.rowParams(0))

            // A missed call from a known number offers the "missed" message template.
            try {
                AppServices.init(c)
                // The template button needs the preference (on by default), a missed call and a
                // non-blank number. An id of "t-missed" is preferred, with the first title
                // containing "missed" in any case as fallback. Any exception skips the button and
                // leaves the rest of the sheet intact.
                if (AppServices.recentsSettings().prefs.getBoolean("sh_templates", true) && call.missed &&
                    number != null && !number.isBlank()
                ) {
                    val templates = AppServices.templateStore().getTemplates()
                    val template = templates.firstOrNull { it.id == "t-missed" }
                        ?: templates.firstOrNull { it.title.contains("missed", ignoreCase = true) }
                    if (template != null) {
                        val primary = lookup.firstMatch()
                        // A failing session lookup falls back to an empty user name instead of
                        // dropping the message.
                        val userName = runCatching { SessionManager.getSettings().userName }.getOrDefault("")
                        val language = Locale.getDefault().language
                        val variant = template.findVariant(Language.values().firstOrNull { it.code == language } ?: Language.EN)
                        val message = variant?.let { TemplateFiller.fillTemplate(it.second, TemplateContext(primary?.name ?: "", "", null, userName)) }
                        if (message != null && number != null) {
                            val button = ButtonFactory.secondary(c, "Message: " + template.title, R.drawable.ic_chat,
                                ReplyActions(template, c, message, number, 23))
                            val params = LinearLayout.LayoutParams(-1, -2)
                            params.topMargin = (c.resources.displayMetrics.density * 8).toInt()
                            content.addView(button, params)
                        }
                    }
                }
            } catch (_: Throwable) {}
            // Called after the note, targets and status text all exist, so the summary can read
            // them.
            overlay.updateLogPreview()

            // Open activities, scheduling and stage moves are built only outside note mode, and so
            // are the fields that the background loads at the end fill.
            if (!noteMode) {
                val activities = LayoutFactory.linear(c, 1)
                overlay.activityBox = activities
                activities.addView(Typography.text(c, "Looking for open activities\u2026", TextStyle.Footnote, muted))
                val openSection = Section(c, "Open activities")
                openSection.addRow(activities)
                content.addView(openSection, overlay.rowParams(8))
                val activityBox = LinearLayout(c)
                activityBox.orientation = LinearLayout.VERTICAL
                overlay.presetRow = FlowLayout(c, 8, 1)
                val customBox = LinearLayout(c)
                customBox.orientation = LinearLayout.VERTICAL
                // Hidden at first, so the preset row alone is shown until the overlay reveals the
                // custom form.
                customBox.visibility = View.GONE
                val custom = Section(c, "Custom activity")
                val typeRow = FlowLayout(c, 8, 1)
                overlay.typeRow = typeRow
                typeRow.setPaddingRelative(0, Dimens.dp(c, 4), 0, 0)
                custom.addRow(ThemedViews.createLabeledField(c, "Type", typeRow))
                val summary = ThemedViews.createEditTextWithDefaults(c, "Not set", 0, 0, 12)
                overlay.subjectInput = summary
                summary.addTextChangedListener(TimeInputWatcher(1) { LeadFieldSetter(overlay, 0).invoke(it!!) })
                custom.addRow(ThemedViews.createLabeledField(c, "What to do (optional)", overlay.subjectInput))
                val dueRow = LinearLayout(c)
                dueRow.orientation = LinearLayout.HORIZONTAL
                // Both inputs start from model.due, and each change is routed to OverlayCallback
                // with its own index.
                overlay.dateInput = ThemedViews.createEditTextWithDefaults(c, "yyyy-mm-dd", 0, 0, 12)
                overlay.dateInput.setText(model.followUp.dateText)
                overlay.dateInput.addTextChangedListener(TimeInputWatcher(1) { LeadFieldSetter(overlay, 1).invoke(it!!) })
                overlay.timeInput = ThemedViews.createEditTextWithDefaults(c, "hh:mm", 0, 0, 12)
                overlay.timeInput.setText(model.followUp.timeText)
                overlay.timeInput.addTextChangedListener(TimeInputWatcher(1) { LeadFieldSetter(overlay, 2).invoke(it!!) })
                // The weights of 1.6 and 1.0 give the date field about 62% of the row width, since
                // 1.6 / 2.6 is about 0.615.
                val dateParams = LinearLayout.LayoutParams(0, -2, 1.6f)
                dateParams.marginEnd = Dimens.dp(c, 8)
                dateParams.topMargin = Dimens.dp(c, 4)
                dueRow.addView(overlay.dateInput, dateParams)
                val timeParams = LinearLayout.LayoutParams(0, -2, 1.0f)
                timeParams.topMargin = Dimens.dp(c, 4)
                dueRow.addView(overlay.timeInput, timeParams)
                val quickDates = FlowLayout(c, 8, 1)
                // One chip per preset from DuePresets for model.today. Each chip passes its date
                // to the overlay through BoundAction.
                for ((label, date) in FollowUpPresets.dateOptions(model.date)) {
                    quickDates.addView(ThemedViews.createChip(c, label, false, ActionDispatcher(overlay, 10, date)))
                }
                val dueBox = LinearLayout(c)
                dueBox.orientation = LinearLayout.VERTICAL
                dueBox.addView(dueRow)
                dueBox.addView(quickDates, overlay.rowParams(8))
                custom.addRow(ThemedViews.createLabeledField(c, "Due date and time", dueBox))
                val assigneeRow = FlowLayout(c, 8, 1)
                overlay.assigneeRow = assigneeRow
                assigneeRow.setPaddingRelative(0, LayoutFactory.dimension(c, 1, 4f).toInt(), 0, 0)
                custom.addRow(ThemedViews.createLabeledField(c, "Assigned to", assigneeRow))
                customBox.addView(custom)
                customBox.addView(Typography.text(c,
                    "Odoo activities have a due date only; a time you type is added to the summary.",
                    TextStyle.Footnote, muted), overlay.rowParams(6))
                overlay.customBox = customBox
                val next = Section(c, "Schedule next activity")
                // The record picker appears only with several matches. It sits in a horizontal
                // scroll because its chips can be wider than the sheet.
                if (records.size > 1) {
                    overlay.activityTargetRow = LayoutFactory.linear(c, 0)
                    val targetScroll = HorizontalScrollView(c)
                    targetScroll.isHorizontalScrollBarEnabled = false
                    targetScroll.addView(overlay.activityTargetRow, FrameLayout.LayoutParams(-2, -2))
                    next.addRow(ThemedViews.createLabeledField(c, "For record", targetScroll))
                    overlay.populateActivityTargets()
                }
                overlay.presetRow.setPaddingRelative(0, LayoutFactory.dimension(c, 1, 4f).toInt(), 0, 0)
                next.addRow(ThemedViews.createLabeledField(c, "When", overlay.presetRow))
                activityBox.addView(next)
                activityBox.addView(overlay.customBox, overlay.rowParams(12))
                content.addView(activityBox)
                // Called once the preset row, the custom box and the optional record picker are in
                // place.
                overlay.populatePresets()
                // Stage moves apply only to a lead match. loadStages fills stageRow after the row
                // has been added.
                if (kind == ResultKind.LEAD) {
                    overlay.stageRow = FlowLayout(c, 8, 1)
                    val stageSection = Section(c, "Move lead to stage (optional)")
                    overlay.stageRow.setPaddingRelative(0, LayoutFactory.dimension(c, 1, 4f).toInt(), 0, 0)
                    stageSection.addRow(ThemedViews.createLabeledField(c, "Stage", overlay.stageRow))
                    content.addView(stageSection)
                    overlay.populateStages()
                }
            }
            // The save and close buttons go into a separate footer, which is added below the
            // scrolling part rather than inside it.
            overlay.results = LayoutFactory.linear(c, 1)
            content.addView(overlay.results, overlay.rowParams(8))
            overlay.saveBtn = ButtonFactory.primary(c, "Save", R.drawable.ic_check, SaveCallLambda(overlay, 10))
            val footer = LinearLayout(c)
            footer.orientation = LinearLayout.VERTICAL
            footer.setBackgroundColor(surface)
            footer.setPaddingRelative(Dimens.dp(c, 16), Dimens.dp(c, 12), Dimens.dp(c, 16), Dimens.dp(c, 12))
            footer.addView(overlay.saveBtn, overlay.rowParams(0))
            footer.addView(ButtonFactory.secondary(c, "Close", null, SaveCallLambda(overlay, 11)), overlay.rowParams(4))
            val hint = Typography.text(c,
                "The call note is added only to the Odoo records you select, and only when you tap Save.",
                TextStyle.Footnote, muted)
            hint.gravity = Gravity.CENTER
            footer.addView(hint, overlay.rowParams(4))
            overlay.footerRow = footer
            footerView = footer
        }

        // Focusable in touch mode, so requestFocus after adding the window can give the root
        // focus. A tap on the scrim goes to OverlayClick(0, overlay).
        val root = InterceptFrameLayout(overlay, c)
        root.isFocusableInTouchMode = true
        root.setBackgroundColor(palette.scrim)
        root.setOnClickListener { SaveCallLambda(overlay, 9).invoke() }
        val metrics = c.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        // The cap is 600 dp in landscape and 520 dp in portrait. minOf keeps the sheet no wider
        // than the screen.
        val width = minOf(screenWidth, Dimens.dp(c, if (screenWidth > metrics.heightPixels) 600 else 520))
        // For example, on a screen 2000 px tall the limit is 1800 px, less the footer reserve when
        // a footer is shown, so sheet and footer together stay within 90% of the height.
        val maxHeight = (metrics.heightPixels * 0.9).toInt()
        // Room kept for the fixed footer below the scrolling part.
        val footerSpace = if (footerView != null) Dimens.dp(c, 170) else 0
        val scroll = MaxHeightScrollView(c)
        scroll.maxPx = maxHeight - footerSpace
        scroll.addView(content)
        // With fill viewport off, the scroll area is only as tall as its content, up to the limit.
        scroll.isFillViewport = false
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        val sheet = LinearLayout(c)
        sheet.orientation = LinearLayout.VERTICAL
        sheet.background = ThemedViews.createDefaultRoundedDrawable(c, surface, 16, 0, 24)
        sheet.elevation = TypedValue.applyDimension(1, 16f, c.resources.displayMetrics)
        sheet.setOnApplyWindowInsetsListener(WindowInsetsPadder(1))
        // A clickable sheet takes taps inside it, so they do not reach the root's scrim click
        // listener.
        sheet.isClickable = true
        val handle = View(c)
        // The handle color gets alpha 170 out of 255 and is hidden from accessibility.
        handle.background = ThemedViews.createDefaultRoundedDrawable(c, ColorUtils.setAlphaComponent(palette.outline, 170), 999, 0, 24)
        handle.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val handleParams = LinearLayout.LayoutParams(Dimens.dp(c, 36), Dimens.dp(c, 5))
        handleParams.gravity = Gravity.CENTER_HORIZONTAL
        handleParams.topMargin = Dimens.dp(c, 8)
        sheet.addView(handle, handleParams)
        sheet.addView(scroll)
        val footer = footerView
        // The divider and footer exist only when a record matched. Otherwise the Close button sits
        // inside the scrolling content.
        if (footer != null) {
            val divider = View(c)
            divider.setBackgroundColor(palette.divider)
            divider.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            sheet.addView(divider, LinearLayout.LayoutParams(-1, 1))
            sheet.addView(footer)
        }
        root.addView(sheet, FrameLayout.LayoutParams(width, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        val windowParams = WindowManager.LayoutParams(-1, -1, 2038, 8448, -3)
        windowParams.softInputMode = 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatApi.disableForceDark(root)
        }
        // The root is stored only after addView succeeds. A failure is swallowed and leaves root
        // null, which also skips the fade-in.
        try {
            overlay.windowManager.addView(root, windowParams)
            overlay.overlayView = root
            root.requestFocus()
        } catch (_: Throwable) {}
        // Alpha is set to 0 before FadeIn is posted, so the first frame does not show the sheet at
        // full opacity. Under reduced motion it simply appears.
        if (overlay.overlayView != null && !DesignSettings.reduceMotion(c)) {
            sheet.alpha = 0f
            sheet.post(MoveFadeRunnable(sheet, 0f, 0f))
        }
        // Both background loads run only when a record matched and the sheet is not in note mode,
        // the same case in which the activity views were built.
        if (lookup.firstMatch() != null && !noteMode) {
            OdooAdapter.executeOnBackground(SaveCallLambda(overlay, 7))
        }
        if (lookup.firstMatch() != null && !noteMode) {
            OdooAdapter.executeOnBackground(SaveCallLambda(overlay, 8))
        }
    }

    // --- permissions ---

    @JvmStatic fun openPermissionActivity(ctx: Context) {
        // NEW_TASK is needed because ctx may be the application context or a service, not an
        // activity.
        val intent = Intent(ctx.applicationContext, CallPermissionActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

}
