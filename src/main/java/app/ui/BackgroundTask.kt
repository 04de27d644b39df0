/*
 * Runs one of three kinds of background work, chosen by which constructor built the task: a
 * search-field lookup, a priority change sent through the RPC session, or resolving a record's
 * link. Each constructor stores its inputs in the same four untyped fields and sets mode, and
 * run() casts them back to that constructor's types, so what a field holds depends on mode. The
 * priority and link branches wrap their server calls in runCatching and post a result either way,
 * as an ActionRunnable on a Handler, so the callback runs on that handler's thread.
 */
package app.ui

import app.odoo.sync.ActionResult
import actions.LoginRequestHolder
import actions.PriorityCall
import actions.RpcServices
import android.os.Handler
import app.company.CompanyContext
import exec.RpcExecutor
import layers.LayerListener
import app.ui.TouchInterceptLayout
import links.WebLinks
import org.json.JSONArray
import rpc.ServiceHolder
import app.tasks2.ActionRunnable
import app.calls.ResultListUpdater as AssistTaskHolder

/**
 * Background work in three modes: field lookup (0), priority change (1) and record link (2).
 */
internal class BackgroundTask : Runnable {

    /**
     * Fixed by the constructor: 0, 1 or 2; run() treats any value other than 0 and 1 as the link
     * mode.
     */
    val mode: Int

    /**
     * The SearchFieldView (mode 0), the TouchInterceptLayout whose handler gets the result (mode
     * 1), or the Handler the link is posted to (mode 2).
     */
    val target: Any
    /**
     * Search text in mode 0, the LoginRequestHolder with model, record id and priority in mode 1,
     * the model name in mode 2.
     */
    val argument: Any
    /**
     * A second search string in mode 0, the LayerListener in mode 1, the callback that receives
     * the link in mode 2.
     */
    val extra: Any
    /**
     * Given to AssistTaskHolder in mode 0 and to PriorityCall in mode 1; in mode 2 it is the
     * record id.
     */
    val number: Int

    /** Resolves the record link of a record and posts it to the callback. */
    constructor(argument: String, number: Int, target: Handler, extra: Function1<Any?, Any>) {
        mode = 2
        this.argument = argument
        this.number = number
        this.target = target
        this.extra = extra
    }

    /** Changes the priority in the background and reports the result on the layout's handler. */
    constructor(target: TouchInterceptLayout, argument: LoginRequestHolder, number: Int, extra: LayerListener) {
        mode = 1
        this.target = target
        this.argument = argument
        this.number = number
        this.extra = extra
    }

    /** Runs the lookup of a search field. */
    constructor(target: SearchFieldView, argument: String, extra: String, number: Int) {
        mode = 0
        this.target = target
        this.argument = argument
        this.extra = extra
        this.number = number
    }

    override fun run() {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                run {
                    val xa = target as SearchFieldView
                    val xb = argument as String
                    val xc = extra as String
                    // The field's relation is passed as the third argument, and the
                    // AssistTaskHolder gets number and the view; failures here are not caught.
                    xa.lookup.fetch(xb, xc, xa.field.relation, AssistTaskHolder(number, xa))
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                run {
                    val ar = target as TouchInterceptLayout
                    val lr = argument as LoginRequestHolder
                    val ri = number
                    val resultHary = extra as LayerListener

                    val result = runCatching {

                        val session = RpcServices.session()

                        val model = lr.model
                        val recordId = lr.recordId
                        val priority = lr.priority

                        // If the delegate is not an RpcExecutor, this cast fails inside
                        // runCatching and the fallback ActionResult is used.
                        val inner = session.delegate as RpcExecutor

                        inner.execute(PriorityCall(inner, priority, model, recordId, ri))
                    }

                    // Any exception, including one from RpcServices.session(), becomes a failed
                    // ActionResult with a generic message; a successful result is cast to
                    // ActionResult.
                    val errUi =
                        result.getOrElse {
                            ActionResult(false, "Something went wrong. Nothing was changed.")
                        } as ActionResult

                    // Posting to the layout's handler hands the result from this background thread
                    // to the handler's thread.
                    ar.handler.post(ActionRunnable(resultHary, 7, errUi))
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                run {
                    val st = ServiceHolder
                    val s = argument as String
                    // cid is the record id; company_id may come back as an [id, name] array, so
                    // [3, "Main"] gives 3, or as a plain number, and anything else gives 0.
                    val cid = number
                    val resultHandler = target as Handler
                    val err = extra as Function1<Any?, Any>

                    // Company of the record; 0 when unknown or on failure.
                    val pid = runCatching {
                        (st.client().read(
                            s,
                            listOf(cid),
                            listOf("company_id")
                        ).optJSONObject(0)?.opt("company_id"))
                            ?.let { v -> when (v) { is JSONArray -> v.optInt(0); is Number -> v.toInt(); else -> 0 } }
                            ?: 0
                    }.getOrDefault(0)

                    // Falls back to a locally built link when the server gives none.
                    val win = runCatching { st.client().recordUrl(cid, pid, s) }.getOrNull()
                        ?: WebLinks.record(cid, st.account().serverUrl, s)?.let { CompanyContext.withCompany(pid, it) }

                    // win is null when the server gives no link and WebLinks.record also returns
                    // null; the callback then receives null.
                    resultHandler.post(ActionRunnable(err, 14, win))

                }
            }
        }
    }
}
