/*
 * Sends feedback for the target's id and name to the ActivityRepository argument and returns that
 * call's result. Kind 0 calls actionFeedback, and any other kind calls feedbackAndScheduleNext.
 */
package app.ui

import app.activity3.ActivityRepository
import app.activity3.Activity2

class CallHandler(val target: Activity2, val name: String, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> (p1 as ActivityRepository).actionFeedback(target.id, name)
        else -> (p1 as ActivityRepository).feedbackAndScheduleNext(target.id, name)
    }
}
