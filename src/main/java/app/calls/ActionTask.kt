package app.calls

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout

import app.util.TodayRows

import app.ui.HostActions
import app.ui.Navigator
import app.ui.PageRunner as ConnectionStore
import app.ui.RuleEditor

import app.activity2.DigestNotifier
import app.activity2.NotifySettings
import app.activity2.ActionKind as TodayEntry
import app.activity2.TodayItem
import app.capture.model.ApiException

import com.synoria.capture.ui.MainActivity




/**
 * One callable whose kind picks the action invoke runs; the four untyped slots are cast back per
 * branch, so a kind paired with slots of other types fails with ClassCastException.
 */
class ActionTask : () -> Any? {
    val kind: Int
    val subject: Any?
    val third: Any?
    val first: Any?
    val second: Any?

    constructor(subject: Any?, first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The same as the constructor above, but with third typed as String and passed before second.
     */
    constructor(subject: Any?, first: Any?, third: String, second: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.first = first
        this.third = third
        this.second = second
    }

    /**
     * Kind 18 (saving a quick reply) and the reply-sending branch (any kind not listed) stand in
     * ReplyActions, the launches of SuspendAction3 bodies (8, 9, 10) in ActionTask5, and the kinds no
     * caller builds in ActionTask3; an unlisted kind does nothing here.
     */
    override fun invoke(): Any? = when (kind) {
        12 -> {
            val editor = subject as RuleEditor
            val row = first as Pair<*, *>
            val container = second as LinearLayout
            val rowView = third as LinearLayout
            // The row is removed from the list and the view together so the two stay in step.
            editor.rows.remove(row)
            container.removeView(rowView)
            Unit
        }
        16 -> {
            val settings = subject as NotifySettings
            val context = first as Context
            val navigator = second as Navigator
            val actions = third as HostActions
            val editor = settings.prefs
            // Both flags are set whether or not notifications are allowed.
            editor.putBoolean("n_digest_asked", true); editor.putBoolean("n_morning", true)
            if (!DigestNotifier.canNotify(context)) {
                (context as? MainActivity)?.requestNotifications()
                navigator.setTitle("Allow notifications when Android asks.")
            }
            // Scheduled even when permission is still missing.
            DigestNotifier.schedule(context)
            navigator.setTitle("Morning summary is on. Change it in Settings > Helpers > Smart helpers.")
            actions()
            Unit
        }
        19 -> {
            (subject as ConnectionStore).renderItem(first as TodayItem, second as TodayEntry, third as LinearLayout)
            Unit
        }
        20 -> {
            TodayRows.addActions(subject as Navigator, first as TodayItem, second as ConnectionStore, third as LinearLayout)
            Unit
        }
        22 -> {
            val step = subject as () -> Any?
            val done = first as MutableList<String>
            val name = third as String
            val failures = second as MutableList<String>
            // The name is recorded as done only if the step returns normally.
            try { step(); done.add(name) }
            catch (e: Exception) { failures.add("$name: ${(e as? ApiException)?.detail ?: e.javaClass.simpleName}") }
            Unit
        }
        else -> Unit
    }

    /** Runs the task ([invoke]); the undo banner's cancel. */
    fun execute(): Any? = invoke()
}
