/*
 * Turns one argument into a result picked by the fixed `kind`, so a single Function1 class can
 * serve many callbacks. `invoke` casts the argument to the type its branch expects and either
 * returns a derived value (flags, encoded strings, labels, a name) or does a side effect and
 * returns Unit. Branches 13–19 and 27 register or post settings changes, branch 20 moves the
 * assist bubble between layouts after a scan, and branch 23 builds the Today list from Odoo and
 * the call log. A kind outside 0–28 returns Unit, and an argument of the wrong type throws
 * ClassCastException.
 */
package app.companies

import app.activity.DateTimes
import app.activity2.ActivityAction
import app.activity2.ActivityKinds
import app.activity2.ActivityRepository
import app.dispatch.AppServices
import app.activity2.TaskBucket
import app.activity2.TodayData
import app.activity2.TodayItem
import app.calls.CallLogProvider
import app.calls.CallOverlayManager
import app.calls.CallStatus
import app.calls.PhoneNumbers
import app.calls.StateTransform
import app.calls.TextNormalizer
import app.capture.model.SessionManager
import app.filter.CardId
import app.filter.DashValue
import app.filter.InsightsManager
import app.odoo.sync.BubbleState
import app.odoo.sync.ContextManager
import app.odoo.sync.ContextSettings
import app.odoo.sync.CtxRecord
import app.odoo.sync.CtxState
import app.odoo.sync.KindInfo
import app.odoo.sync.PanelState
import app.odoo.sync.PhoneToken
import app.odoo.sync.ScanTrigger
import app.odoo.sync.StageOption
import app.tasks2.GTask
import app.tasks2.GTaskList
import app.util.NameLookup
import app.util.RelativeTimeText
import app.calls.CallLogSource
import clients.OdooClients
import contacts.NameHintCache as ContactCache
import device.GuideStep
import overlay.AssistOverlay
import overlay.PanelScreen
import overlay.SetListMode
import views.TrackedView
import java.net.URLEncoder
import java.time.Instant

/**
 * `kind` is the only state and never changes, so each instance always takes the same branch of
 * `invoke`.
 */
class ActivityDraft(val kind: Int) : Function1<Any?, Any?> {

    /**
     * The screen argument is dropped; instances built this way act just like ones built from
     * `kind` alone.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(screen: PanelScreen, kind: Int) : this(kind)

    /** [invoke] under the compiled Function1 name Java calls (NoteAction's Open). */
    fun e(derived: Any?): Any? = invoke(derived)

    /**
     * Returns Any? because results differ by branch: Boolean, Int, String, Unit, a nullable lookup
     * result or TodayData.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(derived: Any?): Any? {
        return when (kind) {
            // True once the tracked view is detached from its window.
            0 -> !(derived as TrackedView).view.isAttachedToWindow
            // Throws NumberFormatException if the matched text is not a plain integer that fits in
            // an Int.
            1 -> (derived as MatchResult).value.toInt()
            2 -> (derived as GuideStep).level.ordinal
            3 -> (derived as GTask).due == null
            // A task without a due date maps to the empty string rather than null.
            4 -> (derived as GTask).due ?: ""
            5 -> (derived as GTask).title.lowercase()
            6 -> {
                // Form encoding turns the pair ("q", "a b&c") into "q=a+b%26c".
                val (k, v) = derived as Map.Entry<String, String>
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }

            7 -> {
                val obj = derived as GTaskList
                // Only the title is cleaned, so a title "Call\tBack" becomes "Call Back" and the
                // line splits on its one tab into id and title.
                obj.id + "\t" + obj.title.replace("[\\t\\n]".toRegex(), " ")
            }

            // Masking with 0xff keeps negative bytes at two digits: byte -128 becomes 128 and
            // formats as "80", not "FFFFFF80".
            8 -> "%02X".format((derived as Byte).toInt() and 0xff)
            9 -> {
                val record = derived as CtxRecord
                ContextManager.actions.openRecord(record.id, record.companyId, record.model)
                Unit
            }
            10 -> {
                val info = derived as KindInfo
                // A blank reason falls back to a sentence built from the kind's label.
                info.reason.ifBlank { "${info.kind.label} are not available" }
            }
            11 -> PhoneNumbers.formatNumber((derived as PhoneToken).raw)
            12 -> {
                val option = derived as StageOption
                "${option.name}: ${option.requirements}"
            }
            13 -> {
                val on = derived as Boolean
                // Each boolean setting branch hands the new value to a SetBoolField with its own
                // field number and returns Unit.
                PanelScreen.registerListener(SetBoolField(3, on))
                Unit
            }
            14 -> {
                val tools = derived as Int
                PanelScreen.registerListener(StateTransform(tools, 16))
                Unit
            }
            15 -> {
                val raw = derived as String
                // Commas, semicolons and newlines all separate keys, so "a, b;;c\n" gives ["a",
                // "b", "c"] once blanks are dropped.
                val keys = raw.split(',', ';', '\n')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                PanelScreen.registerListener(SetListMode(keys, 0))
                Unit
            }
            16 -> {
                val showBubble = derived as Boolean
                PanelScreen.registerListener(SetBoolField(7, showBubble))
                Unit
            }
            17 -> {
                val notifyEnabled = derived as Boolean
                PanelScreen.registerListener(SetBoolField(4, notifyEnabled))
                Unit
            }
            18 -> {
                val debugLoggingEnabled = derived as Boolean
                PanelScreen.registerListener(SetBoolField(6, debugLoggingEnabled))
                Unit
            }
            19 -> {
                val yes = derived as Boolean
                PanelScreen.registerListener(SetBoolField(5, yes))
                Unit
            }
            20 -> {
                // Updates the bubble panel layout from the outcome of a scan.
                val res = derived as CtxState
                // With no bubble, only the general refreshBubble call below runs.
                val b = AssistOverlay.bubble
                if (b != null) {
                    val cfg = b.state
                    val origin = res.origin
                    val now = System.currentTimeMillis()
                    // Phase 0 changes nothing, though the overlay is still refreshed.
                    when (res.phase.ordinal) {
                        0 -> {}
                        // In phase 1 only refresh or rail scans act: a visible bubble just gets
                        // its lastSeen time updated, and a hidden one is shown.
                        1 -> if (origin == ScanTrigger.REFRESH || origin == ScanTrigger.RAIL) {
                            if (cfg.effectiveLayout() != BubbleState.HIDDEN && cfg.layout != BubbleState.HIDDEN) {
                                cfg.lastSeen = now
                            } else {
                                cfg.show(now)
                            }
                        }

                        // For other triggers in phases 2 and 3, filterText is always stored, but
                        // the layout only changes when the new filter differs from pendingLabel.
                        2, 3 -> if (origin != ScanTrigger.REFRESH && origin != ScanTrigger.RAIL) {
                            val filter = res.keys.toKey()
                            val pending = res.pendingCount()
                            cfg.filterText = filter
                            if (filter != cfg.pendingLabel) {
                                // Whether the new data should bring the bubble onscreen
                                val reveal = when (cfg.matchMode.ordinal) {
                                    // Match mode 0 always reveals, mode 1 reveals only when
                                    // something is pending, and mode 2 never does.
                                    0 -> true
                                    1 -> pending > 0
                                    2 -> false
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                if (reveal) {
                                    // Revealing raises HIDDEN or TAB to COMPACT. Not revealing
                                    // lowers only COMPACT to TAB and leaves other layouts alone.
                                    if (cfg.layout == BubbleState.HIDDEN || cfg.layout == BubbleState.TAB) {
                                        cfg.layout = BubbleState.COMPACT
                                    }
                                    cfg.lastSeen = now
                                } else if (cfg.layout == BubbleState.COMPACT) {
                                    cfg.layout = BubbleState.TAB
                                }
                            }
                        } else if (cfg.layout == BubbleState.HIDDEN) {
                            cfg.show(now)
                        } else {
                            cfg.lastSeen = now
                        }

                        // A non-blank suggestion shows the bubble whatever the trigger. With a
                        // blank one, only refresh or rail scans act, and other triggers leave the
                        // bubble unchanged.
                        4, 5, 6 -> if (!res.suggest.isBlank()) {
                            cfg.show(now)
                        } else if (origin == ScanTrigger.REFRESH || origin == ScanTrigger.RAIL) {
                            if (cfg.layout != BubbleState.HIDDEN) {
                                cfg.lastSeen = now
                            } else {
                                cfg.show(now)
                            }
                        }

                        else -> throw NoWhenBranchMatchedException()
                    }
                    // Runs after any branch above, so layout and time changes reach the overlay.
                    b.refreshOverlay()
                }
                AssistOverlay.refreshBubble()
                Unit
            }

            21 -> {
                val settings = derived as ContextSettings
                // The bubble preferences are applied later through the main handler, not on the
                // calling thread.
                AssistOverlay.mainHandler.post { AssistOverlay.applyBubblePrefs(settings.applyFilter) }
                Unit
            }
            22 -> {
                val hint = derived as String
                // A cache hit leaves invoke at once, because the return inside the inline let
                // returns from invoke.
                ContactCache.current?.lookup(hint)?.let { return it }
                val key = TextNormalizer.normalize(hint)
                // A hint that normalizes to blank gives null without calling the resolver.
                if (key.isBlank()) {
                    null
                } else {
                    // A missing resolver or one that throws both give null.
                    runCatching { NameLookup.resolver?.invoke(key) }.getOrNull()
                }
            }
            23 -> {
                // Builds the Today list: due activities, missed calls and leads that need attention.
                val handled = derived as Set<String>
                val odoo = OdooClients.prepare(SessionManager.instance.client())
                // Missed calls are read only if the "sh_missed" preference (default true) is on
                // and the call overlay is ACTIVE; otherwise repo.calls is null and the missed-call
                // query is skipped.
                val calls = if (AppServices.recentsSettings().prefs.getBoolean("sh_missed", true) &&
                    CallOverlayManager.getStatus(AppServices.app) == CallStatus.ACTIVE
                ) {
                    CallLogSource(CallLogProvider(AppServices.app, 0))
                } else {
                    null
                }
                val repo = ActivityRepository(odoo, calls)
                val now = System.currentTimeMillis()
                val cutoff = AppServices.settingsStore().lookbackDays()
                // A uid of 0 means no session yet, so it authenticates before reading uid.
                if (odoo.uid == 0) odoo.authenticate()
                val uid = odoo.uid
                val zone = repo.zone()
                val dv = DateTimes.dayOf(Instant.ofEpochMilli(now), zone)
                val today = dv.today
                val warnings = mutableListOf<String>()
                // Each query goes through soft under a label, with the warnings list passed in,
                // and a null result becomes an empty list, so one failed source does not stop the
                // others.
                val myActs = ActivityRepository.soft("Activities", warnings) { repo.myActivities(uid, today, dv) } ?: emptyList()
                val leadsOk = ActivityRepository.soft("Leads", warnings) { repo.leadsInstalled() }
                val leadFields = if (leadsOk == true) repo.fieldsOf("crm.lead") else null
                // Both lead queries need crm.lead to be installed and to have an activity_ids
                // field; otherwise they are skipped.
                val hasActivityIds = leadFields != null && leadFields.has("activity_ids")
                // The lookback window counts back from now, so a cutoff of 14 days starts
                // 1,209,600 seconds earlier.
                val since = DateTimes.toOdooTime(Instant.ofEpochMilli(now).minusSeconds(cutoff * 86400L))
                val missingNextStep = if (!hasActivityIds) emptyList() else ActivityRepository.soft("Leads without a next step", warnings) {
                    repo.leadsWithoutActivity(uid, leadFields, dv, since)
                } ?: emptyList()
                val quietLeads = (if (hasActivityIds) ActivityRepository.soft("Quiet leads", warnings) {
                    repo.quietLeads(uid, leadFields, dv, since)
                } else null) ?: emptyList()
                val missedCalls = (if (repo.calls != null) ActivityRepository.soft("Missed calls", warnings) { repo.missedCalls(now) } else null) ?: emptyList()
                val items = mutableListOf<TodayItem>()
                for (a in myActs) {
                    // Activities due after today are left out; only today and overdue ones stay.
                    if (a.deadline.isAfter(today)) continue
                    // A deadline three days before today gives 3 and "3 days overdue". A deadline
                    // of today gives 0 and goes in the TODAY bucket.
                    val daysOverdue = (today.toEpochDay() - a.deadline.toEpochDay()).toInt()
                    // An activity counts as callable when its type name matches the call pattern
                    // and it has a phone number.
                    val callable = ActivityKinds.callPattern.containsMatchIn(a.typeName) && a.phone.isNotBlank()
                    // The title uses the first non-blank of record name, summary and type name,
                    // then "Activity".
                    val top = a.resName.ifBlank { a.summary }.ifBlank { a.typeName }.ifBlank { "Activity" }
                    // The summary is left out of the subtitle when it is blank or the same as the
                    // title, so text is not shown twice.
                    val sub = listOf(a.typeName, a.summary.takeIf { it.isNotBlank() && it != top }).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
                    if (daysOverdue > 0) {
                        // For a callable activity, CALL leads and RESCHEDULE moves to the
                        // secondary list; WHATSAPP appears only when there is a phone number.
                        items += TodayItem("act:${a.activityId}", TaskBucket.OVERDUE, top, (if (sub.isEmpty()) "" else "$sub · ") + "${if (daysOverdue == 1) "1 day overdue" else "$daysOverdue days overdue"}", a.resModel, a.resId, a.activityId, a.phone, a.deadline, daysOverdue,
                            primary = if (callable) ActivityAction.CALL else ActivityAction.RESCHEDULE,
                            secondary = listOfNotNull(if (callable) ActivityAction.RESCHEDULE else null, ActivityAction.DONE, if (a.phone.isNotBlank()) ActivityAction.WHATSAPP else null, ActivityAction.OPEN))
                    } else {
                        items += TodayItem("act:${a.activityId}", TaskBucket.TODAY, top, (if (sub.isEmpty()) "" else "$sub · ") + "due today", a.resModel, a.resId, a.activityId, a.phone, a.deadline, 0,
                            primary = if (callable) ActivityAction.CALL else ActivityAction.DONE,
                            secondary = listOfNotNull(if (callable) ActivityAction.DONE else null, ActivityAction.RESCHEDULE, if (a.phone.isNotBlank()) ActivityAction.WHATSAPP else null, ActivityAction.OPEN))
                    }
                }
                for (mc in missedCalls) {
                    // Missed calls with no matching lead are skipped.
                    val lead = mc.lead ?: continue
                    val meta = buildString {
                        append("Missed call ").append(RelativeTimeText.formatRelativeTime(now, mc.atMs, zone))
                        if (lead.stage.isNotBlank()) append(" · ${lead.stage}")
                    }
                    // The lead's phone is preferred; the raw call number is used only when the
                    // lead has none.
                    val num = lead.phone.ifBlank { mc.number }
                    items += TodayItem(
                        key = "call:${lead.model}:${lead.leadId}:${mc.atMs / 60000L}",
                        kind = TaskBucket.MISSED_CALL,
                        title = lead.partnerName.ifBlank { lead.contactName },
                        meta = meta, resModel = lead.model, resId = lead.leadId,
                        activityId = 0, phone = num, deadline = null, daysOverdue = 0,
                        primary = ActivityAction.CALL,
                        secondary = listOf(ActivityAction.WHATSAPP, ActivityAction.SCHEDULE, ActivityAction.OPEN),
                        missedAtMs = mc.atMs,
                    )
                }
                for (l in missingNextStep) {
                    // A lead with a phone gets CALL first, and one without gets SCHEDULE first.
                    val active = l.phone.isNotBlank(); val stage = if (l.stage.isBlank()) "" else " · ${l.stage}"
                    items += TodayItem("noact:${l.leadId}", TaskBucket.NO_ACTIVITY, l.partnerName.ifBlank { l.contactName }, "No next step$stage", l.model, l.leadId, 0, l.phone, null, 0,
                        primary = if (active) ActivityAction.CALL else ActivityAction.SCHEDULE,
                        secondary = listOfNotNull(if (active) ActivityAction.SCHEDULE else null, if (active) ActivityAction.WHATSAPP else null, ActivityAction.OPEN))
                }
                for (l in quietLeads) {
                    val active = l.phone.isNotBlank(); val stage = if (l.stage.isBlank()) "" else " · ${l.stage}"
                    // The day count is null when the lead has no lastChange date.
                    val quiet = l.lastChange?.let { (today.toEpochDay() - it.toEpochDay()).toInt() }
                    items += TodayItem("stale:${l.leadId}", TaskBucket.STALE, l.partnerName.ifBlank { l.contactName },
                        "No activity for ${(quiet?.toString() ?: "$cutoff+").let { "$it days" }}$stage", l.model, l.leadId,
                        0, l.phone, null, quiet ?: 0,
                        primary = if (active) ActivityAction.WHATSAPP else ActivityAction.SCHEDULE,
                        secondary = listOfNotNull(if (active) ActivityAction.CALL else null, if (active) ActivityAction.SCHEDULE else null, ActivityAction.OPEN))
                }
                // One entry per record, keeping the first after sorting
                val kept = items.filter { it.key !in handled }
                    .sortedWith(compareBy<TodayItem> { it.kind.ordinal }.thenByDescending { it.daysOverdue }.thenByDescending { it.missedAtMs }.thenBy { it.title })
                    .distinctBy { "${it.resModel}:${it.resId}" }
                // The counts are taken after removing duplicates, so they match the rows in
                // `kept`.
                TodayData(now, today, kept, kept.count { it.kind == TaskBucket.OVERDUE }, kept.count { it.kind == TaskBucket.TODAY }, kept.count { it.kind == TaskBucket.NO_ACTIVITY }, kept.count { it.kind == TaskBucket.STALE }, kept.count { it.kind == TaskBucket.MISSED_CALL }, warnings)
            }
            24 -> (derived as DashValue).let { "${it.label} ${it.text}" }
            // Formats exactly the same way as kind 24.
            25 -> (derived as DashValue).let { "${it.label} ${it.text}" }
            26 -> (derived as CardId).name
            27 -> {
                val hidden = derived as Boolean
                // Posts to the insights store rather than registering a PanelScreen listener.
                InsightsManager.store.post(SetBoolField(9, hidden))
                Unit
            }
            // Rounds to a whole number with no decimals, so 3.6f becomes "4".
            28 -> "%.0f".format(derived as Float)
            else -> Unit
        }
    }
}
