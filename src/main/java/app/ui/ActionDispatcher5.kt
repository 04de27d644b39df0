/*
 * Routes a numeric kind and an untyped payload to one of thirty small actions, so that one
 * function-object class can stand in for many listeners and callbacks. invoke casts the payload to
 * the type that kind expects and returns whatever the action yields, such as Unit, a Boolean, a
 * key string, a newly built service or a cached field map. Some kinds change view or screen state
 * and re-render. Others clear shared stores, start a lookup thread or build a chain of service
 * objects around the current session client.
 */
package app.ui

import android.content.Context
import android.view.View
import app.action.QuietScreen
import app.action.ReplyScreen
import app.activity2.ActivityRepository
import app.calls.CallLookupScreen
import app.calls.CallsScreen
import app.calls.DispatchRunnable2
import app.calls.FlowLayout
import app.calls.SalesTeamService
import app.capture.model.Attachment
import app.capture.model.RecordSaver
import app.capture.model.SessionManager
import app.capture.model.SnapshotBuilder
import app.company.CompanyContext
import app.domain2.OdooFormClient
import app.home.HomeAction
import app.home.RecordCard
import app.menu2.OdooMenuLoader
import app.menu2.SnapshotCache
import app.rules.RuleValidator
import app.settings2.CaptureHub
import app.settings2.ServiceFactory
import app.settings2.ShortcutRepository
import app.shortcut.FormCache
import app.shortcut.QuickCardEditor
import app.shortcut.ScreenCache
import app.shortcut2.ShortcutStore
import app.tasks2.GoogleTasksHelper
import app.tasks2.JobStore
import app.tasks2.TaskSaver
import app.tasks2.TasksGateway
import app.ui3.CheckBoxView2
import app.ui3.CompanyItem
import app.ui3.SearchBarView
import app.ui3.SettingsRow
import app.ui3.SwitchRow
import app.ui3.TaskDispatcher
import app.ui3.UndoBar
import overlay.PanelScreen
import java.security.MessageDigest

/** Dispatches a listener call on its payload. */
class ActionDispatcher5(val kind: Int, val payload: Any?) : () -> Any? {
    /** The payload as the workspace store reads it: the menu snapshot cache (kind 28). */
    val cache: Any? get() = payload

    /**
     * The payload is cast without a check, so a payload of the wrong type for its kind throws
     * ClassCastException. Any kind outside 0 to 28, negative ones included, falls into the last
     * branch.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> (payload as ScreenActions).invoke()
            1 -> {
                val c = payload as AssistSettingsPage
                val host = c.host
                ((c.state as RuleValidator)).let {
                    host.navigateTo(AssistSettingsPage(it, 1))
                }
            }
            2 -> {
                val c = payload as CallLookupScreen
                // arg (a measurement runs) keeps a second lookup thread from starting while one
                // runs. The state is cleared and rendered before the thread starts.
                if (!c.arg) {
                    c.arg = true; c.errorMessage = null; c.refresh()
                    // The background lookup runs DispatchRunnable2 with kind 19 and this screen as
                    // its payload.
                    Thread(DispatchRunnable2(19, c)).start()
                }
                Unit
            }
            3 -> (payload as TextFieldWidget).refresh()
            4 -> (payload as CheckBoxView2).isChecked()
            5 -> (payload as WhatsAppAutoReadPage).rebuild()
            6 -> (payload as ActionTask).invoke()
            7 -> {
                // The helper gets the gateway's own context, while the job store uses the
                // application's files directory.
                val c = (payload as TasksGateway).context
                val z2 = GoogleTasksHelper.createClient(c)
                val filesDir = c.applicationContext.filesDir
                val z3 = JobStore(filesDir, 0)
                val z4 = TaskSaver(z2, z3)
                z4
            }
            8 -> {
                val c = payload as FlowLayout
                // Only VISIBLE counts as shown, so a view that is INVISIBLE becomes VISIBLE on the
                // first toggle.
                c.visibility = if (c.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            9 -> (payload as PanelScreen).host.navigateTo(WhatsAppAutoReadPage())
            10 -> {
                val c = payload as ActivityRepository
                // Yields true when a crm.lead record comes back and false when the fetch gives
                // null.
                c.fetchRecord("crm.lead") != null
            }
            11 -> {
                val c = payload as RecordCard
                c.host.invoke(c.card)
            }
            12 -> (payload as HomeAction).invoke()
            13 -> (payload as HomeAction).invoke()
            14 -> (payload as CompanyItem).checked
            // A row without a check box counts as unchecked.
            15 -> (payload as SettingsRow).checkBox?.isChecked == true
            16 -> (payload as SearchBarView).input.setText("")
            17 -> (payload as SwitchRow).toggle.isChecked
            18 -> (payload as UndoBar).dismiss(true)
            19 -> (payload as ReplyScreen).host.navigateTo(CallsScreen(null))
            20 -> {
                val c = payload as QuietScreen
                // The error and the records are cleared and rendered before reload, so the screen
                // shows its empty state while the new data loads.
                c.error = null; c.records = null; c.render(); c.reload()
            }
            21 -> {
                // Key built from the name, the size and the first and last 256 bytes.
                val rows = (payload as Attachment)
                "a" + MessageDigest.getInstance("SHA-1").run {
                    update(rows.name.toByteArray())
                    update(rows.bytes.size.toString().toByteArray())
                    // Both ranges are clamped. For a 100-byte attachment, the head range is 0 to
                    // 100 and the tail start is max(100 - 256, 0) = 0, so the same 100 bytes are
                    // hashed twice. An empty array gives two empty ranges.
                    update(rows.bytes.copyOfRange(0, rows.bytes.size.coerceAtMost(256)))
                    update(rows.bytes.copyOfRange((rows.bytes.size - 256).coerceAtLeast(0), rows.bytes.size))
                    digest().joinToString("") { "%02x".format(it) }
                }.take(10)
            }
            22 -> {
                val p = payload as SnapshotBuilder
                val busy = p.inProgress
                try {
                    p.build()
                } finally {
                    // The in-progress flag is cleared in finally, so it is reset even when build
                    // throws.
                    busy.set(false)
                }
            }
            23 -> (payload as TaskDispatcher).invoke()
            24 -> (payload as RecordSaver).verifyAttachments()
            25 -> {
                val model = payload as String
                val cache = ScreenCache.cache
                // A cache hit returns the stored catalog without any network call. On a miss, the
                // fetched fields also record each label in FormCache under a key such as
                // "crm.lead/name".
                val catalog: Map<*, *> = cache[model] as Map<*, *>? ?: run {
                    val client = SessionManager.client()

                    val doAction = OdooFormClient(client)
                    doAction.viewBundle(model).fields.also { fields ->
                        fields.forEach { (name, field) ->
                            FormCache.cache["$model/$name"] = field.label
                        }
                    }.let { catalog -> cache.putIfAbsent(model, catalog) as Map<*, *>? ?: catalog }
                }
                catalog
            }
            26 -> {
                val c = payload as QuickCardEditor
                val d1 = CaptureHub.getSession().getPreset().shortcuts
                val ss = ShortcutStore(d1)
                // The mapping drops the pinned value of the one shortcut with this id and leaves
                // the rest as they are.
                ss.mapShortcut(c.shortcutId) { it.copy(pinned = null) }
                // The saved list already has the mapping applied.
                CaptureHub.getSession().setShortcuts(ss.shortcuts)
                c.render()
            }
            27 -> {
                val c = payload as ServiceFactory

                val s6 = SessionManager.client()

                // The factory's result must be a Number. The company id is cut to an Int before it
                // is applied to the session client.
                val r1 = CompanyContext.applyCompany(s6, (c.invoke() as Number).toInt())

                val r2 = SalesTeamService(r1)

                val r3 = OdooMenuLoader(r2)
                r3
            }
            28 -> (payload as SnapshotCache).loadSnapshot()
            else /* 29 */ -> {
                val c = payload as ShortcutRepository
                // The three cached states are cleared and listeners notified while holding the
                // repository's lock. The launch afterwards runs outside the lock.
                synchronized(c) {
                    c.workspaceState = null; c.fieldCache = null; c.pendingState = null
                    c.notifyListeners()
                }
                CaptureHub.launch()
            }
        }
    }
}
