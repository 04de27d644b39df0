package app.calls

import android.os.Handler
import android.os.Looper
import app.domain2.RecordSync
import app.form.SettingsData
import app.menu.LauncherConfig
import app.menu.MenuEntry
import app.odoo.sync.ScopedEntry
import app.rules.RecentPerson
import app.rules.UndoService
import app.ui.AppsPage
import app.ui.ClearTextRunnable
import app.ui.OdooAccountPage
import app.util.UrlRouter
import org.json.JSONArray

/**
 * Each kind casts target and p1 to fixed types, so a kind paired with the wrong target or argument
 * throws ClassCastException. Kind 3 (opening a record URL on the call records page) stands in
 * RecordUrlOpener; kinds 0, 2, 8, 11, 12, 15-17, 20, 23-25, 27, 28 and any other (waiting on
 * other parts' names) in ActivityDraft2.
 */
class ActivityDraft(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        1 -> run {
            val m = target as app.calls.CallTracker
            m.onNumberReceived(p1 as String)
            Unit
        }
        4 -> run {
            val c = target as app.calls.CallLogSource
            val url = p1 as String?
            if (url != null) {
                UrlRouter.openUrl(c.context, url)
            }
            Unit
        }
        5 -> run {
            val s = p1 as app.calls.NumberScope
            // True once the entry is older than 7 days, i.e. 604,800,000 ms.
            System.currentTimeMillis() - s.timestamp > 7L * 24 * 3600 * 1000
        }
        6 -> run {
            val d = target as JSONArray
            val i = (p1 as Int)
            d.getJSONObject(i).optString("name")
        }
        7 -> run {
            val p = target as Collection<*>
            // Guards against a collection containing itself, which would otherwise recurse in
            // toString.
            val e = p1
            if (e === p) "(this Collection)" else e.toString()
        }
        9 -> run {
            val hide = target as Long?
            val d = p1 as SettingsData
            // A null target means hidden indefinitely, with bubbleHiddenUntil set to 0; a
            // timestamp clears the indefinite flag.
            d.copy(
                bubbleHiddenUntil = hide ?: 0L,
                bubble = d.bubble.copy(hiddenIndefinitely = hide == null),
            )
        }
        10 -> run {
            val s = p1 as ScopedEntry
            // True once the entry is older than 12 hours, i.e. 43,200,000 ms.
            System.currentTimeMillis() - s.stamp > 12L * 3_600_000L
        }
        13 -> run {
            val p = target as RecentPerson
            val c = p1 as RecentPerson
            c.key() == p.key()
        }
        14 -> run {
            val format = target as UndoService
            format.formatValue(p1)
        }
        18 -> run {
            val a = target as AppsPage
            val p = p1 as String
            a.query = p
            a.render()
            Unit
        }
        19 -> run {
            val id = target as MenuEntry
            val d = p1 as LauncherConfig
            val targetId = id.id
            d.copy(
                enabled = d.enabled - targetId,
                order = d.order - targetId,
                pinned = d.pinned - targetId,
                custom = d.custom.filter({ it.id != targetId }),
            )
        }
        21 -> run {
            val i = target as Int?
            val a = p1 as SettingsData
            a.copy(companyId = i)
        }
        22 -> run {
            val screenId = target as OdooAccountPage
            // Posted to the main looper so the text is cleared on the UI thread whatever thread
            // calls this.
            Handler(Looper.getMainLooper()).post(ClearTextRunnable(screenId, 0))
            Unit
        }
        26 -> run {
            val r = target as RecordSync
            r.labelFor(p1 as String)
        }
        else -> Unit
    }
}
