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

/**
 * BackgroundTask's priority change (mode 1), which nothing builds, moved
 * here as it was: its constructor and branch. Its names (LoginRequestHolder, RpcServices, RpcExecutor,
 * PriorityCall, LayerListener) exist nowhere yet.
 */
internal class BackgroundTask2 : Runnable {
    val mode: Int
    val target: Any
    val argument: Any
    val extra: Any
    val number: Int

    /** Changes the priority in the background and reports the result on the layout's handler. */
    constructor(target: TouchInterceptLayout, argument: LoginRequestHolder, number: Int, extra: LayerListener) {
        mode = 1
        this.target = target
        this.argument = argument
        this.number = number
        this.extra = extra
    }

    override fun run() {
        when (mode) {
            1 -> {
                @Suppress("UNCHECKED_CAST")
                run {
                    val ar = target as TouchInterceptLayout
                    val lr = argument as LoginRequestHolder
                    val ri = number
                    val resultHary = extra as LayerListener

                    // Any failure, including a failed cast of the session delegate, becomes the
                    // generic failure result below.
                    val result = runCatching {

                        val session = RpcServices.session()

                        val model = lr.model
                        val recordId = lr.recordId
                        val priority = lr.priority

                        val inner = session.delegate as RpcExecutor

                        inner.execute(PriorityCall(inner, priority, model, recordId, ri))
                    }

                    val errUi =
                        result.getOrElse {
                            ActionResult(false, "Something went wrong. Nothing was changed.")
                        } as ActionResult

                    // The outcome is posted to the layout's handler with code 7, so the listener
                    // runs on that handler's thread.
                    ar.handler.post(ActionRunnable(resultHary, 7, errUi))
                }
            }
        }
    }
}
