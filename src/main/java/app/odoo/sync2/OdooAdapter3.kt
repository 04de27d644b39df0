package app.odoo.sync2

import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import com.synoria.capture.ui.MainActivity

import dedupe.DuplicatePrompt

import fields.FieldNames
import fields.FieldRules

import form.FormScreen
import form.PendingAction
import form.ReorderController
import form.RuleHost

import app.capture.model.FormSchema
import model.LifecycleEvent
import app.capture.model.Mode

import notify.SaveNotifier

import queue.Draft
import queue.Failed
import queue.Idle
import queue.JobState
import queue.NeedsLogin
import queue.SaveJob
import queue.Saved
import queue.Waiting

import rules.RuleEngine
import rules.RuleSession

import save.SaveMonitor

import shared.DebugLog
import shared.SaveOutcome

import support.FormContext

/**
 * OdooAdapter's form-rule, duplicate, reorder, record-details and save-notification meanings,
 * which no caller builds yet.
 *
 * Each method casts target to the one type it needs, so a method is only valid on an instance
 * built around that kind of target; calling it on any other kind throws ClassCastException.
 */
class OdooAdapter3 : FieldRules {

    @JvmField
    var target: Any? = null

    constructor(target: Any?) {
        this.target = target
    }

    constructor(draft: Draft) {
        target = draft
    }


    /**
     * The label comes from the session when there is one, otherwise from the default names,
     * otherwise the field name itself.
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
     * A field with no spec is ignored. Null clears both the value and its source. Numbers are
     * passed to coerce as strings. If coerce returns null, nothing changes and no change is
     * signalled.
     */
    override fun setValue(value: Any?, field: String) {
        val remoteConfigComponent = (target as FormContext).host as RuleHost
        val firebaseRemoteConfigInfoImpl = remoteConfigComponent.session()
        if (firebaseRemoteConfigInfoImpl != null) {
            val sources = firebaseRemoteConfigInfoImpl.sources
            val firebaseRemoteConfigImpl = firebaseRemoteConfigInfoImpl.engine
            val configContainer = firebaseRemoteConfigImpl.specs[field]
            if (configContainer != null) {
                if (value == null) {
                    firebaseRemoteConfigImpl.set(null, field)
                    sources.remove(field)
                    firebaseRemoteConfigInfoImpl.recompute(listOf(field))
                    remoteConfigComponent.changed()
                    return
                }
                val d2 = RuleSession.coerce(configContainer, if (value is Number) value.toString() else value)
                if (d2 != null) {
                    firebaseRemoteConfigImpl.set(d2, field)
                    // Marks the value as set by a rule, which sourceOf reports unless the user has
                    // edited the field.
                    sources[field] = "rule"
                    firebaseRemoteConfigInfoImpl.recompute(listOf(field))
                    remoteConfigComponent.changed()
                }
            }
        }
    }

    /**
     * A field the user edited always reports "user", whatever source is recorded. Without a
     * session the source is null.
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
     * A rule counts only when it is enabled, applies to the current values and is not met. Without
     * a session the result is false.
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

    override fun modelName(): String {
        val map = (target as FormContext).schema as FormSchema
        return map.model
    }

    /**
     * Every field is editable when there is no session or engine.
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

    override fun setSource(field: String, string: String?) {
        val context = target as FormContext
        // Without a session nothing is stored and no change is signalled.
        val firebaseRemoteConfigInfo = (context.host as RuleHost).session() ?: return
        if (string == null) {
            firebaseRemoteConfigInfo.sources.remove(field)
        } else {
            firebaseRemoteConfigInfo.sources[field] = string
        }
        (context.host as RuleHost).changed()
    }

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
            val fragment = (state.form.screen as FormScreen).fragment
            fragment.modeBar.select(Mode.NEW, 0)
            val binder = fragment.binder
            if (binder != null) {
                binder.reset()
            }
            fragment.reload()
        }
        state.base = null
        state.render()
    }

    fun onLifecycleEvent(e: LifecycleEvent) {
        // Branches go by ordinal, so reordering the LifecycleEvent constants changes which event
        // runs, keeps or drops the pending action.
        when (e.ordinal) {
            0 -> {
                // Target is cleared before run(), so an event that arrives while the action runs
                // cannot run it a second time.
                val g = target as PendingAction?
                if (g != null) {
                    target = null
                    g.run()
                }
            }
            // This event leaves the pending action in place for a later event.
            2 -> {
                return
            }
            // These events drop the pending action without running it.
            1 -> {
                target = null
            }
            3 -> {
                target = null
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun moveItem(newDimens: Int, id: String) {
        val controller = target as ReorderController
        val g = controller.order
        synchronized(g.lock) {
            // A closed order or an unknown id changes nothing, but the refresh below is still
            // requested.
            if (!g.closed) {
                val idx = g.items.indexOfFirst { it.id == id }
                if (idx >= 0) {
                    val moved = g.items.removeAt(idx)
                    val items = g.items
                    // The index is clamped after the removal. In a list of 5, moving an item to 10
                    // leaves 4 items, so it lands at index 4, the end.
                    items.add(newDimens.coerceIn(0, items.size), moved)
                    g.publish()
                }
            }
        }
        // The refresh is requested outside the lock so list code never runs while g.lock is held.
        controller.owner.list.requestRefresh(null)
    }


    fun onSaveStarted(job: SaveJob) {
        val monitor = target as SaveMonitor
        // Only background jobs are tracked in running and get a progress notification.
        if (job.background) {
            monitor.running.add(job.id)
            val notifier = monitor.notifier
            if (notifier.canNotify()) {
                notifier.ensureChannel(2, "oqc_bg_progress", "Saving in the background")
                val manager = notifier.manager()
                if (manager != null) {
                    // The id comes from the job, so the waiting notification for the same job
                    // later replaces this one.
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

    fun onSaveOutcome(outcome: SaveOutcome) {
        val monitor = target as SaveMonitor
        // Every outcome that carries a job removes it from running, and refresh always runs at the
        // end.
        when (outcome) {
            is Saved -> {
                val job = outcome.job
                monitor.running.remove(job.id)
                if (job.background) {
                    val title = job.title
                    // A blank job title falls back to the record's name.
                    monitor.lastTitle = if (title.isBlank()) job.record().name else title
                    val text = monitor.summarize.invoke(job.kind, job.recordId) as String
                    // Each side effect is wrapped on its own, so a failing notification does not
                    // stop the history entry, the follow-up or the refresh.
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
                        // A job that needs attention gets the failure notification; any other
                        // waiting job replaces its progress notification in place.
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
                        // Counts every WAITING job in the queue, not just this one: 1 reads "1
                        // save is waiting" and 3 reads "3 saves are waiting".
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
                                builder.f = m.k_2.c(
                                    "$waiting save" + (if (waiting == 1) " is" else "s are") + " waiting. Nothing is lost."
                                )
                                builder.d(16, true)
                                // The same 2922 serves as request code and notification id, so a
                                // newer login alert replaces the previous one.
                                builder.g = PendingIntent.getActivity(context, 2922, intent, 201326592)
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
            // Idle changes nothing but still triggers the refresh below.
            Idle -> {
            }
            else -> throw NoWhenBranchMatchedException()
        }
        monitor.refresh()
    }

}
