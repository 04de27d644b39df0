package app.ui

import app.activity3.Activity2

/**
 * What follows a Done on an activity card ([ActivityListBuilder.requestDone], after the feedback
 * was sent): the card closes, the plan loads again without the finished activity, and a line says
 * what happened (kind 0 done; kind 1 done with the next activity scheduled).
 */
class ActivityDoneHandler(
    val owner: ActivityListBuilder,
    val task: Activity2,
    val message: String,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        owner.busy = false
        owner.selectedId = 0
        owner.action = ""
        val env = owner.environment
        env.feedback.showToast(if (kind == 0) "Marked done." else "Marked done. The next activity is scheduled.")
        env.load(true) { env.poller?.run() }
        return Unit
    }
}
