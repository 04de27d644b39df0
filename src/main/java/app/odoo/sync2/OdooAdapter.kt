/*
 * Runs one of several unrelated jobs, picked by what the target object is. The constructor decides
 * that object, and each method casts target to the type it needs, so calling a method meant for
 * another kind of target throws ClassCastException. The rule-form methods read and write field
 * values, labels and sources through the RuleHost session of a FormContext, and they fall back to
 * defaults when no session is open. The save-job callbacks keep a SaveMonitor's running set and
 * notifications up to date, while logPendingChanges runs call-sheet plans through a
 * CaptureService. The companion keeps one lazily built shared instance and loads Odoo mail
 * activities for matched records, turning Odoo and network errors into messages inside a Listing.
 */
package app.odoo.sync2

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.os.BaseBundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.b0_2
import androidx.fragment.app.o_2
import androidx.fragment.app.u_2
import androidx.fragment.app.y_2

import app.util.yf

import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.mlkit.common.internal.MlKitComponentDiscoveryService
import com.synoria.capture.ui.MainActivity

import dedupe.DuplicatePrompt

import app.address.Extraction as ExistingRecord

import app.ui.ActivityHost2 as Defaults
import app.ui.FormField as FieldControl
import app.ui.DuplicateCheckPanel as FormBinder
import app.ui.TextFormField as TextControl

import app.view.p_2

import fields.FieldNames
import fields.FieldRules

import form.FormScreen
import form.PendingAction
import form.RuleHost

import text.font.i2_2
import text.font.n_2

import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

import app.capture.model.OdooErrors as ErrorText
import app.capture.model.FieldType
import app.capture.model.FormSchema
import model.LifecycleEvent
import app.capture.model.CaptureMode2 as Mode
import app.capture.model.OdooException
import app.capture.model.PlanStore as Origin
import app.capture.model.CapturePlan as Plan
import app.capture.model.SessionManager as Session

import notify.SaveNotifier

import odoo.ActivityItem
import odoo.ActivityText
import odoo.AppThreads
import odoo.CaptureService
import app.capture.model.OdooErrors as Errors
import app.calls.LookupMatch as Match
import odoo.ProgressSink
import odoo.RecordReader
import app.calls.StageChange
import app.calls.StepResult
import app.capture.model.StepStatus
import odoo.TaskRunnable

import org.json.JSONArray
import org.json.JSONException

import outbox.DraftUtils as JsonArrays
import outbox.ErrorKind as Recovery
import outbox.ErrorClassifier as RecoveryCodes
import queue.Draft
import queue.Failed
import queue.Idle
import queue.JobState
import queue.NeedsLogin
import queue.SaveJob
import queue.Saved
import queue.Services
import queue.Sync
import queue.Waiting

import rules.RuleEngine
import rules.RuleSession

import save.SaveMonitor

import shared.DebugLog
import shared.SaveOutcome

import support.FormContext

import support.Listing
import app.calls.CallSavePlan as Slots

/**
 * Implements many callback interfaces at once, but a given instance can only serve the ones whose
 * casts match its current target.
 */
class OdooAdapter : c1.b_2, androidx.activity.result.c_2<Any?>, x0.b_2, i2_2, f.l_2, n_2,
    FieldRules, h2.g_2<Any?>, h2.f_2 {

    /**
     * The object every method casts and works on; set by a constructor and cleared by
     * onLifecycleEvent.
     */
    @JvmField
    var target: Any? = null

    /** The simple form this adapter fills (FormWidget's fixed form). */
    val panel: FormBinder get() = target as FormBinder

    constructor(target: Any?) {
        this.target = target
    }

    /**
     * Any kind other than 2 or 15, including the 0 used by getInstance, keeps the object from
     * b_2.a as target and then reads the stored default sign-in account and its options.
     */
    constructor(context: Context, kind: Int) {
        when (kind) {
            // Kind 2 saves the call sheet's plans; 15 holds the smart preferences.
            2 -> target = CaptureService(context)
            15 -> target = context.applicationContext.getSharedPreferences("wpd_smart", 0)
            else -> {
                val storage = b_2.a(context)
                target = storage
                storage.b()
                val account = storage.d("defaultGoogleSignInAccount")
                if (!TextUtils.isEmpty(account)) {
                    val options = storage.d(b_2.f("googleSignInOptions", account))
                    if (options != null) {
                        // The parsed options are not kept, and a JSONException is swallowed so a
                        // bad stored value never stops construction.
                        try {
                            GoogleSignInOptions.b(options)
                        } catch (e: JSONException) {
                        }
                    }
                }
            }
        }
    }

    constructor(draft: Draft) {
        target = draft
    }

    /**
     * Takes the oldest queued entry from the manager; with no entry, or no fragment found for its
     * key, it logs a warning and the result is dropped.
     */
    override fun a(result: Any?) {
        val v = result as androidx.activity.result.b_2
        val manager = target as b0_2
        val pollFirst = manager.C.pollFirst() as y_2?
        if (pollFirst == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val str = pollFirst.b
        val i10 = pollFirst.c
        val fragment = manager.c.p(str)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $str")
            return
        }
        fragment.t(i10, v.b, v.c)
    }

    /**
     * Builds its list from the metadata of the MlKitComponentDiscoveryService entry; a missing
     * PackageManager, missing service info or NameNotFoundException each log a warning and end
     * with an empty list.
     */
    fun discoverRegistrars(): ArrayList<k2.c_2> {
        val arrayList = ArrayList<k2.c_2>()
        val context = target as Context
        var bundle: BaseBundle? = null
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.")
            } else {
                @Suppress("DEPRECATION")
                val componentInfo: ServiceInfo? = packageManager.getServiceInfo(
                    ComponentName(context, MlKitComponentDiscoveryService::class.java),
                    PackageManager.GET_META_DATA
                )
                if (componentInfo == null) {
                    Log.w(
                        "ComponentDiscovery",
                        "${MlKitComponentDiscoveryService::class.java} has no service info."
                    )
                } else {
                    bundle = componentInfo.metaData
                }
            }
        } catch (_: PackageManager.NameNotFoundException) {
            Log.w("ComponentDiscovery", "Application info not found.")
        }
        val registrar: List<String>
        if (bundle == null) {
            Log.w(
                "ComponentDiscovery",
                "Could not retrieve metadata, returning empty list of registrars."
            )
            registrar = emptyList()
        } else {
            val names = ArrayList<String>()
            registrar = names
            // Keeps only keys with the firebase components prefix whose value is exactly the
            // ComponentRegistrar string.
            for (key in bundle.keySet()) {
                @Suppress("DEPRECATION")
                if ("com.google.firebase.components.ComponentRegistrar" == bundle.get(key)
                    && key.startsWith("com.google.firebase.components:")
                ) {
                    // 31 is the length of "com.google.firebase.components:", so a key of that
                    // prefix plus "x.Y" yields "x.Y".
                    names.add(key.substring(31))
                }
            }
        }
        // Each name is wrapped with 0 as the first argument, in bundle key order.
        registrar.forEach { classStartsWith -> arrayList.add(k2.c_2(0, classStartsWith)) }
        return arrayList
    }

    /**
     * Creates a new object on every call; nothing is cached here.
     */
    override fun get(): Any? {
        val context = (target as z4.a_2).get() as Context
        return b1.l_2(4, context, "com.google.android.datatransport.events")
    }

    /**
     * Deletes every events row stamped before a cutoff inside one transaction and returns the
     * number of rows removed.
     */
    override fun j(): Any? {
        val eventStorage = target as b1.i_2
        // The cutoff is c.g() minus e.d; for example 1,000,000 minus 600,000 removes rows with
        // timestamp_ms below 400,000.
        val jG = eventStorage.c.g() - eventStorage.e.d
        val quSQLiteStore: SQLiteDatabase = eventStorage.a()
        quSQLiteStore.beginTransaction()
        val jIntValue: Int
        try {
            jIntValue = quSQLiteStore.delete(
                "events",
                "timestamp_ms < ?",
                arrayOf(jG.toString())
            )
            quSQLiteStore.setTransactionSuccessful()
        } finally {
            // If delete throws, the transaction ends without being marked successful, so nothing
            // is removed.
            quSQLiteStore.endTransaction()
        }
        return jIntValue
    }

    /**
     * Cancels only the callbacks posted with fVar as their token, such as the delayed step
     * scheduled by n.
     */
    override fun k(fVar: f.n_2, menuItem: MenuItem) {
        (target as f.h_2).g_3.removeCallbacksAndMessages(fVar)
    }

    override fun m(result: Any?) {
        val a = target as OdooAdapter
        (a.target as h2.j_2).a.i()
    }

    /**
     * Finds fVar among the popup's entries and schedules the entry after it; an fVar that is not
     * listed leaves nothing scheduled.
     */
    override fun n(fVar: f.n_2, item: p_2) {
        val popup = target as f.h_2
        val handler = popup.g_3
        // A null token clears every pending callback on the handler, not just those tied to fVar.
        handler.removeCallbacksAndMessages(null)
        val infos = popup.i
        val size = infos.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (fVar === (infos[index] as f.g_2).b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // Moves to the following entry; when fVar is the last one, next becomes null.
        index++
        val next = if (index < infos.size) infos[index] as f.g_2 else null
        // The next menu in the cascade reacts only after a short hover delay.
        handler.postAtTime(yf(this, next, item, fVar), fVar, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Returns true as soon as any provider's a.o() returns true; with no listener, or no provider
     * agreeing, it returns false.
     */
    override fun o(fVar: f.n_2, menuItem: MenuItem): Boolean {
        val listener = (target as ActionMenuView).A
        if (listener != null) {
            val providers = ((listener as OdooAdapter).target as Toolbar).H.d as CopyOnWriteArrayList<u_2>
            for (provider in providers) {
                if (provider.a.o()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A failure is reported to the target as an empty list, so the caller never receives the
     * exception.
     */
    override fun onFailure(e: Exception) {
        (target as u5.h_2).g(emptyList<Any>())
    }

    override fun s(v1: f.n_2) {
        val v = (target as ActionMenuView).v
        if (v != null) {
            v.s(v1)
        }
    }

    /**
     * Synchronized on this adapter and also holds the storage's own lock, so the clear cannot
     * interleave with other users of that lock; apply writes the change asynchronously.
     */
    @Synchronized
    fun clearStorage() {
        val storage = target as b_2
        val lock = storage.a
        lock.lock()
        try {
            storage.b.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    fun notifyFragments() {
        (target as o_2).e.M()
    }

    /**
     * A session label wins; without a session the defaults map is used, and a field missing there
     * returns its own name, e.g. "partner_id" comes back unchanged.
     */
    override fun label(field: String): String {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        if (firebaseRemoteConfigInfoImpl != null) {
            return firebaseRemoteConfigInfoImpl.labelFor(field)
        }
        return (FieldNames.defaults as Map<*, *>)[field] as String? ?: field
    }

    /**
     * Fields without a spec, or calls made with no session open, change nothing and notify no one.
     */
    override fun setValue(value: Any?, field: String) {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        if (firebaseRemoteConfigInfoImpl != null) {
            val sources = firebaseRemoteConfigInfoImpl.sources
            val firebaseRemoteConfigImpl = firebaseRemoteConfigInfoImpl.engine
            val configContainer = firebaseRemoteConfigImpl.specs[field]
            if (configContainer != null) {
                // Null clears the value and its recorded source, then recomputes dependents and
                // notifies the host.
                if (value == null) {
                    firebaseRemoteConfigImpl.set(null, field)
                    sources.remove(field)
                    firebaseRemoteConfigInfoImpl.recompute(listOf(field))
                    remoteConfigComponent.changed()
                    return
                }
                // Numbers are turned into strings before coercion; when coercion returns null the
                // value is rejected silently, with no source change and no notification.
                val d2 = RuleSession.coerce(configContainer, if (value is Number) value.toString() else value)
                if (d2 != null) {
                    firebaseRemoteConfigImpl.set(d2, field)
                    // Values set here are marked "rule", which sourceOf reports unless the user
                    // has edited the field.
                    sources[field] = "rule"
                    firebaseRemoteConfigInfoImpl.recompute(listOf(field))
                    remoteConfigComponent.changed()
                }
            }
        }
    }

    /**
     * A field in userFields reports "user" whatever the sources map holds; with no session it
     * returns null.
     */
    override fun sourceOf(field: String): String? {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        return if (firebaseRemoteConfigInfoImpl != null) {
            if (firebaseRemoteConfigInfoImpl.userFields.contains(field)) {
                "user"
            } else {
                firebaseRemoteConfigInfoImpl.sources[field] as String?
            }
        } else {
            null
        }
    }

    /**
     * True only when an enabled rule applies to the current values and is not met; fields without
     * rules, or no session, give false.
     */
    override fun hasUnmetRule(field: String): Boolean {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        if (firebaseRemoteConfigInfoImpl != null) {
            val engine = firebaseRemoteConfigInfoImpl.engine
            val rules = engine.rulesByField[field] ?: emptyList()
            for (rule in rules) {
                if (!rule.disabled && RuleEngine.applies(rule, engine.values()) && !engine.isMet(rule, engine.values())) {
                    return true
                }
            }
        }
        return false
    }

    override fun modelName(): String? {
        val map = (target as FormContext).schema as FormSchema
        return map.model
    }

    /**
     * With no session or engine every field counts as editable.
     */
    override fun isEditable(field: String): Boolean {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        if (firebaseRemoteConfigInfoImpl != null) {
            val engine = firebaseRemoteConfigInfoImpl.engine
            if (engine != null) {
                return engine.canEdit(field)
            }
        }
        return true
    }

    /**
     * Without a session this returns quietly and the host is not notified; a null source removes
     * the entry.
     */
    override fun setSource(field: String, string: String?) {
        val context = target as FormContext
        val firebaseRemoteConfigInfo = (context.host as RuleHost).session() ?: return
        if (string == null) {
            firebaseRemoteConfigInfo.sources.remove(field)
        } else {
            firebaseRemoteConfigInfo.sources[field] = string
        }
        (context.host as RuleHost).changed()
    }

    /**
     * Returns null both when no session exists and when the engine holds no value, so callers
     * cannot tell the two apart.
     */
    override fun valueOf(field: String): Any? {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        if (firebaseRemoteConfigInfoImpl != null) {
            val engine = firebaseRemoteConfigInfoImpl.engine
            if (engine != null) {
                return engine.currentValue(field)
            }
        }
        return null
    }

    /**
     * Clears the duplicate prompt so that it is dismissed and resolved with no pending record,
     * candidates or choice before the form is switched to new-record mode.
     */
    fun createNewAnyway() {
        val state = (target as DuplicatePrompt).capture
        state.dismissed = true
        state.resolved = true
        state.pending = null
        state.candidates = emptyList()
        state.chosen = null
        val base = state.base
        val message = "create_new_anyway base=" + (base != null) + " formEdited=" + state.form.isEdited() +
            " edited=" + (state.form.screen as FormScreen).fragment.hasEdits()
        val sink = DebugLog.sink
        if (sink != null) {
            sink.log(message)
        }
        // The stored base record is applied only when the form has no edits, and only while the
        // fragment still has a binding and is not closing; otherwise that branch does nothing to
        // the fragment.
        if (base != null && !state.form.isEdited()) {
            val fragment = (state.form.screen as FormScreen).fragment
            if (fragment.binding != null && !fragment.closing) {
                fragment.base = base
                fragment.showRecord(fragment.current)
                fragment.modeBar.select(Mode.NEW, 0)
                val binder = fragment.binder
                if (binder != null) {
                    binder.reset()
                }
                fragment.reload()
            }
        } else {
            // With no base, or an edited form, the current input stays and only the mode, binder
            // and reload change.
            val fragment = (state.form.screen as FormScreen).fragment
            fragment.modeBar.select(Mode.NEW, 0)
            val binder = fragment.binder
            if (binder != null) {
                binder.reset()
            }
            fragment.reload()
        }
        // The base is cleared on every path, so a second call never reapplies it, and render runs
        // last so it shows the final state.
        state.base = null
        state.render()
    }

    /**
     * Branches on the event's ordinal: 0 runs the pending action once, 2 keeps it, and 1 or 3 drop
     * it.
     */
    fun onLifecycleEvent(e: LifecycleEvent) {
        when (e.ordinal) {
            0 -> {
                val g = target as PendingAction?
                if (g != null) {
                    // Clearing target before run means an event that arrives while the action runs
                    // will not run it a second time.
                    target = null
                    g.run()
                }
            }
            2 -> {
                return
            }
            1 -> {
                target = null
            }
            3 -> {
                target = null
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Moves the entry with the given id to a new index under the store's lock; a closed store or
     * an unknown id leaves the entries unchanged.
     */
    fun moveItem(newDimens: Int, id: String) {
        val controller = target as app.ui.AttachController
        val g = controller.optionStore
        synchronized(g.lock) {
            if (!g.isClosed) {
                val idx = g.entries.indexOfFirst { it.id == id }
                if (idx >= 0) {
                    val moved = g.entries.removeAt(idx)
                    val items = g.entries
                    // The index is clamped after removal: with 5 entries, removing one leaves 4,
                    // so 10 becomes 4 and the entry goes last.
                    items.add(newDimens.coerceIn(0, items.size), moved)
                    g.onEntriesChanged()
                }
            }
        }
        // Runs outside the lock and even when nothing moved, so the host state is refreshed every
        // time.
        controller.host.state.update(null)
    }


    /**
     * Only background jobs are tracked and notified here; a foreground job changes nothing.
     */
    fun onSaveStarted(job: SaveJob) {
        val monitor = target as SaveMonitor
        if (job.background) {
            monitor.running.add(job.id)
            val notifier = monitor.notifier
            if (notifier.canNotify()) {
                notifier.ensureChannel(2, "oqc_bg_progress", "Saving in the background")
                val manager = notifier.manager()
                if (manager != null) {
                    // The id comes from the job, and the Waiting branch of onSaveOutcome uses the
                    // same id, so its warning replaces this progress notice.
                    val notificationId = SaveNotifier.notificationId(job)
                    val builder = m.k_2(notifier.context, "oqc_bg_progress")
                    builder.r_3.icon = android.R.drawable.stat_sys_upload
                    builder.e = m.k_2.c("Saving to Odoo\u2026")
                    builder.f = m.k_2.c(SaveNotifier.jobLabel(job))
                    builder.k = true
                    builder.d(2, true)
                    builder.d(8, true)
                    builder.m_3 = "progress"
                    builder.g = notifier.contentIntent(SaveNotifier.notificationId(job), null)
                    manager.notify(notificationId, builder.b())
                }
            }
            monitor.refresh()
        }
    }

    /**
     * Every branch that has a job removes its id from running, whether or not the job is
     * background; notifications and history apply only to background jobs.
     */
    fun onSaveOutcome(outcome: SaveOutcome) {
        val monitor = target as SaveMonitor
        when (outcome) {
            is Saved -> {
                val job = outcome.job
                monitor.running.remove(job.id)
                if (job.background) {
                    val title = job.title
                    // A blank job title falls back to the record's name.
                    monitor.lastTitle = if (title.isBlank()) job.record().name else title
                    val text = monitor.summarize.invoke(job.kind, job.recordId) as String
                    // Each side step is wrapped in runCatching so that a failing notification,
                    // history write or follow-up cannot stop the later steps or the final refresh.
                    runCatching { monitor.notifier.showSaved(job, text) }
                    runCatching { monitor.history.write(job, "saved", text) }
                    val followUp = job.followUp
                    if (followUp != null) {
                        runCatching { monitor.followUps.start(followUp) }
                    }
                }
            }
            is Waiting -> {
                val job = outcome.job
                if (job != null) {
                    monitor.running.remove(job.id)
                    if (job.background) {
                        // A job needing attention gets the failure notice instead of the waiting
                        // notice.
                        if (job.state == JobState.ATTENTION) {
                            monitor.notifier.showFailed(job)
                        } else {
                            val notifier = monitor.notifier
                            if (notifier.canNotify()) {
                                notifier.ensureChannel(2, "oqc_bg_progress", "Saving in the background")
                                val manager = notifier.manager()
                                if (manager != null) {
                                    val notificationId = SaveNotifier.notificationId(job)
                                    val builder = m.k_2(notifier.context, "oqc_bg_progress")
                                    builder.r_3.icon = android.R.drawable.stat_sys_warning
                                    builder.e = m.k_2.c("Waiting for Odoo")
                                    builder.f = m.k_2.c(SaveNotifier.jobLabel(job) + " is kept and sent again by itself.")
                                    builder.d(2, false)
                                    builder.g = notifier.contentIntent(SaveNotifier.notificationId(job), null)
                                    manager.notify(notificationId, builder.b())
                                }
                            }
                        }
                    }
                }
            }
            is NeedsLogin -> {
                val job = outcome.job
                if (job != null) {
                    monitor.running.remove(job.id)
                    if (job.background) {
                        val notifier = monitor.notifier
                        // Counts every queued job in WAITING, not just this one, for the message.
                        val waiting = monitor.queue.jobs().count { it.state == JobState.WAITING }
                        val context = notifier.context
                        if (notifier.canNotify()) {
                            notifier.ensureChannel(4, "oqc_bg_alert", "Needs your attention")
                            val intent = Intent(context, MainActivity::class.java).addFlags(335544320)
                                .putExtra("screen", "connect")
                            val manager = notifier.manager()
                            if (manager != null) {
                                val builder = m.k_2(context, "oqc_bg_alert")
                                builder.r_3.icon = android.R.drawable.stat_notify_error
                                builder.e = m.k_2.c("Log in to Odoo again")
                                // One waiting job reads "1 save is waiting", three read "3 saves
                                // are waiting".
                                builder.f = m.k_2.c(
                                    "$waiting save" + (if (waiting == 1) " is" else "s are") + " waiting. Nothing is lost."
                                )
                                builder.d(16, true)
                                builder.g = PendingIntent.getActivity(context, 2922, intent, 201326592)
                                // The fixed id 2922 means repeated login prompts replace one
                                // another instead of stacking.
                                manager.notify(2922, builder.b())
                            }
                        }
                    }
                }
            }
            is Failed -> {
                val job = outcome.job
                monitor.running.remove(job.id)
                if (job.background) {
                    runCatching { monitor.notifier.showFailed(job) }
                    runCatching { monitor.history.write(job, "failed", null) }
                }
            }
            Idle -> {
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // Runs after every outcome, Idle included, so the monitor always shows the updated running
        // set.
        monitor.refresh()
    }

    companion object {
        @JvmField
        var instance: OdooAdapter? = null

        /**
         * Creates the shared instance once under the class lock from the application context, so
         * the caller's activity is not held; kind 0 takes the storage branch.
         */
        @JvmStatic
        fun getInstance(context: Context): OdooAdapter {
            val applicationContext = context.applicationContext
            synchronized(OdooAdapter::class.java) {
                var adapter = instance
                if (adapter == null) {
                    adapter = OdooAdapter(applicationContext, 0)
                    instance = adapter
                }
                return adapter
            }
        }

        @JvmStatic
        fun postToMainThread(task: () -> Any?) {
            AppThreads.main.post(TaskRunnable(task, 3))
        }

        @JvmStatic
        fun executeOnBackground(task: () -> Any?) {
            AppThreads.background.execute(TaskRunnable(task, 2))
        }

        /**
         * Reads open mail activities for the matched records and their partners, one query per
         * model, and returns them sorted with a message that stays empty on success.
         */
        @JvmStatic
        fun loadActivities(matches: List<Match>): Listing {
            val client = Session.current.client()
            val n = RecordReader(client, false)

            val today = LocalDate.now()

            val none = emptyList<ActivityItem>()
            // The client and reader are already built, but an empty list returns before any Odoo
            // query.
            if (matches.isEmpty()) return Listing("", none)

            // Record ids per model, plus the partners behind the matches.
            val modelsToLoad = LinkedHashMap<String, MutableSet<Int>>()
            // LinkedHashSet drops duplicate ids and keeps first-seen order; partner ids greater
            // than 0 are queued under res.partner as well.
            matches.forEach {
                val partnerId = it.partnerId
                modelsToLoad.getOrPut(it.kind.model) { LinkedHashSet() }.add(it.recordId)
                if (partnerId > 0) {
                    modelsToLoad.getOrPut("res.partner") { LinkedHashSet() }.add(partnerId)
                }
            }

            // Labels exist only for the matched records themselves, so partner activities use
            // res_name; when two matches share a key the later one wins, and an empty title falls
            // back to the name.
            val labelById = matches.associate {
                Pair(it.kind.model, it.recordId) to it.title.ifEmpty { it.name }
            }

            val items = ArrayList<ActivityItem>()
            val deadlines = java.util.IdentityHashMap<ActivityItem, LocalDate?>()
            try {
                val activityField = n.fieldsOf("mail.activity")
                    ?: return Listing("Activities are not available in this Odoo.", none)

                // Only fields this server's mail.activity actually has are requested, so older
                // schemas do not fail the read.
                val fields = listOf("summary", "activity_type_id", "date_deadline",
                        "res_id", "res_model", "res_name", "company_id")
                    .filter { activityField.contains(it) }

                for ((model, ids) in modelsToLoad) {
                    val modelAndIds = JsonArrays.of(
                        JsonArrays.of("res_model", "=", model),
                        JsonArrays.of("res_id", "in", JSONArray(ids.toList()))
                    )
                    // At most 500 activities are read per model, earliest deadline first.
                    val records = n.search("mail.activity", modelAndIds, fields, 500, "date_deadline asc, id asc")
                    for (i in 0 until records.length()) {
                        val r = records.getJSONObject(i)

                        // A missing or unparsable deadline becomes null instead of failing the
                        // record.
                        val localDate = runCatching { LocalDate.parse(r.optString("date_deadline")) }.getOrNull()

                        val recordId = r.optInt("res_id")
                        val companies = r.opt("company_id") as? JSONArray
                        // Without company_id the company comes from the matching record, or 0 when
                        // none matches.
                        val company = if (companies == null) {
                            matches.firstOrNull { it.kind.model == model && it.recordId == recordId }?.companyId ?: 0
                        } else {
                            companies.optInt(0)
                        }
                        var title = ActivityText.title(r, today).substringBefore(" - ")
                        if (title.isBlank()) {
                            title = "Activity"
                        }
                        val name = r.getInt("id")
                        val relatedName = labelById[Pair(model, recordId)]
                            ?: r.optString("res_name").let { n ->
                                val s = if (n == "false") null else n
                                s ?: ""
                            }

                        val relativeDly = localDate?.let { ActivityText.due(it, today) } ?: "no date"
                        // Only deadlines strictly before today count as late; an activity due
                        // today is not.
                        val isLate = localDate != null && localDate.isBefore(today)

                        val item = ActivityItem(name, model, recordId, relatedName, title, relativeDly, isLate, company)
                        items.add(item)
                        deadlines[item] = localDate
                    }
                }
                // Overdue items come first because false sorts before true, then earliest
                // deadline, with undated items last via LocalDate.MAX; the identity map keeps each
                // item's own date even if two items are equal.
                val sorted = items.sortedWith(compareBy<ActivityItem>({ !it.overdue }, { deadlines[it] ?: LocalDate.MAX }))
                return Listing("", sorted)
            } catch (e: OdooException) {
                // Retryable errors and every category other than NEEDS_LOGIN get the same generic
                // message; only a login problem gets its own text.
                val status = if (e.retryable) Recovery.RETRY_LATER
                    else if (e.kind() == "LOCKED") Recovery.NEEDS_LOGIN
                    else RecoveryCodes.fromCode(e.kind())
                return if (status == Recovery.NEEDS_LOGIN) Listing("Log in to Odoo again to see the activities.", none)
                else Listing("Could not read activities from Odoo: " + Errors.describeText(e), none)
            } catch (e: IOException) {
                // Any network failure returns a message and an empty list instead of throwing.
                return Listing("Odoo is not reachable - the open activities could not be read.", none)
            }
        }
    }

    /** The smart preferences (kind 15's target), as OdooSyncHelper reads them. */
    val prefs: SharedPreferences get() = target as SharedPreferences

    fun put(key: String, value: String) = putPreference(key, value)

    /**
     * A null value removes the key instead of storing null; apply writes asynchronously.
     */
    fun putPreference(key: String, value: String?) {
        ((target as SharedPreferences).edit()).also { editor ->
            if (value == null) editor.remove(key) else editor.putString(key, value)
        }.apply()
    }

    /**
     * Enqueues a copy whose values go through withJsonPayload, with every other field copied
     * unchanged, so the caller's plan is not changed.
     */
    fun submitPlan(number: String, plan: Plan): Boolean {
        val copy = Plan(plan.planId, plan.type, app.util.FormValues.withJsonPayload(plan.values as Map<String, Any>), plan.source, plan.data, plan.followUp,
            plan.mode, plan.target, plan.updateKeys, plan.files, plan.note, plan.options, plan.extra)
        val result = Services.saver().enqueue(copy, target as Origin, number, false, null)
        // The scheduler is kicked for any non-null result, but true needs a non-empty job id as
        // well.
        if (result != null) {
            Services.scheduler().kick()
            Sync.schedule(Services.scheduler())
            if (result.id.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /** The call sheet's save (NoteComposer.saver): [logPendingChanges]. */
    fun save(dr: Slots, threadWorker: ProgressSink): ArrayList<StepResult> = logPendingChanges(dr, threadWorker)

    /**
     * Runs the call plans, then the next activity, then the stage change, reporting progress
     * before each and returning the results in that order.
     */
    fun logPendingChanges(dr: Slots, threadWorker: ProgressSink): ArrayList<StepResult> {
        val requests = (target as CaptureService).relay
        val logItems = ArrayList<StepResult>()

        (dr.calls as Iterable<Plan>).forEach {
            threadWorker.report("Logging the call...")
            // Labels the step with the target record's name, or "Odoo" when the plan has no target
            // record.
            logItems += requests.runStep("Call logged in " + (it.target?.record?.name ?: "Odoo"), it)
        }
        (dr.nextActivity as Plan?)?.let {
            threadWorker.report("Scheduling the activity...")
            logItems += requests.runStep("Next activity scheduled", it)
        }
        (dr.stageChange as StageChange?)?.let {
            threadWorker.report("Changing the stage...")
            // Stage-change errors become a StepResult instead of propagating, so results already
            // collected are still returned.
            logItems += try {
                requests.writer.changeStage(it)
                StepResult("Stage changed to " + it.stage.name, StepStatus.DONE, "")
            } catch (e: OdooException) {
                val status = if (e.retryable) Recovery.RETRY_LATER
                else if (e.kind() == "LOCKED") Recovery.NEEDS_LOGIN
                else RecoveryCodes.fromCode(e.kind())

                // Every category other than a login problem, retryable ones included, is shown as
                // FAILED.
                val status2 = if (status == Recovery.NEEDS_LOGIN) StepStatus.NEEDS_LOGIN else StepStatus.FAILED

                StepResult("Stage change", status2, ErrorText.explain(e.message, e.code))
            } catch (e: Exception) {
                StepResult("Stage change", StepStatus.FAILED, ErrorText.explain(e.message, "UNKNOWN"))
            }
        }
        return logItems
    }

    /**
     * For each schema field that has a control it shows the extracted value, otherwise clears
     * untouched auto-filled text, otherwise prefills the current user; fields without a control
     * are skipped.
     */
    fun applyFormValues(e: ExistingRecord) {
        val form = target as FormBinder
        val defaults = form.defaults as Defaults
        val schema = form.schema as FormSchema

        schema.fields.forEach { spec ->
            val control = (form.controls as Map<*, *>)[spec.name] as FieldControl? ?: return@forEach
            val values: Any? = spec.extract?.invoke(e)
            // An empty string counts as no value, so it never overwrites the control.
            if (values != null && (values !is String || values.isNotEmpty())) {
                control.show(values, false)
            } else if (control.autoFilled && !control.edited && control is TextControl) {
                control.show("", false)
                control.autoFilled = false
            } else if (spec.prefillUser && control.isEmpty() && defaults.currentUser() != null) {
                // Many-to-many fields need a list, so the user is wrapped in one.
                control.show(if (spec.type == FieldType.M2M) listOf(defaults.currentUser()) else defaults.currentUser(), false)
            }
        }
    }

    /** The object this adapter works for ([target]; the ScreenController for MatchPanel's). */
    val owner: Any? get() = target

    /** "Create new" on the match card ([target] a ScreenController): the picked record and the candidates are dropped. */
    fun forceCreateNew() {
        // Clears the picked record and the candidates, marks the status "dismissed" and publishes
        // so the match card updates.
        val ctl = (target as app.actions.ScreenController).review
        ctl.pendingRecord = null
        ctl.records = emptyList()
        ctl.shownItems = emptyList()
        ctl.statusText = "dismissed"
        ctl.publishState()
    }
}
