package app.dispatch

import app.connection.ConnectionStatus
import app.dispatch2.ActionRunner

/**
 * A binding result handled on the manager's handler. Kind 14: a successful binding marks the
 * runner ready; any other result is reported to the client's handler as a failure.
 */
class DispatchTask(
    val runner: ActionRunner,
    val data: ConnectionStatus?,
    val kind: Int,
    val flag: Boolean,
) : Runnable {
    override fun run() {
        when (kind) {
            14 -> if (data?.isSuccess == true) runner.ready = true else runner.reportFailure(data)
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
