package app.calls

import android.os.Handler
import android.os.SystemClock
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.dispatch.LogHelper
import app.ui.DetailPage
import app.ui.HostActions
import app.ui3.CompanyFilterView
import org.json.JSONArray

/**
 * Work posted for later on a view or a thread; [kind] picks what [target] is and what runs:
 * 17 runs the home screen's host action (HostActions), 18 redraws a detail page, 23 reads the
 * company filter's new summary out to screen readers once its popup is gone; 19 runs the speed
 * check of a CallLookupScreen (on its own thread). Other kinds posted by their callers (11, 20)
 * have no body here yet and do nothing.
 */
class DispatchRunnable2(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            17 -> (target as HostActions).invoke()
            18 -> (target as DetailPage).refresh()
            23 -> (target as CompanyFilterView).let { it.announceForAccessibility(it.contentDescription) }
            19 -> {
                val c = target as CallLookupScreen
                // Asks the signed-in Odoo five tiny read-only questions (a count of users) and
                // times each; the LogHelper keeps the times, how many failed ([LogHelper.level])
                // and the first call's time, which includes opening the connection.
                val outcome = runCatching {
                    val client = SessionManager.instance.client()
                    val timings = ArrayList<Long>()
                    var failed = 0
                    var first: Long? = null
                    for (i in 0 until 5) {
                        val start = SystemClock.elapsedRealtime()
                        try {
                            client.callKw("res.users", "search_count", JSONArray().put(JSONArray()))
                            val ms = SystemClock.elapsedRealtime() - start
                            timings.add(ms)
                            if (i == 0) first = ms
                        } catch (e: Exception) {
                            failed++
                        }
                    }
                    LogHelper(null, failed, timings).also { it.timings = timings; it.firstCallMs = first }
                }
                // Back on the main thread (the speed check page's Handler) the run ends and the
                // page shows the result, or the failure as its footnote.
                (c.host2 as Handler).post {
                    c.arg = false
                    outcome.onSuccess { c.result = it }.onFailure { c.errorMessage = OdooErrors.describeText(it) }
                    c.refresh()
                }
            }
        }
    }
}
