package app.action

import app.rules.DemoChat
import app.rules.FollowUpSuggestion
import app.rules.LeadBook

/**
 * The practice screen's callbacks: kind 0 takes the picked sample chip (a set of one index) and
 * shows that chat, kind 1 schedules the tapped follow-up; both draw the screen again.
 */
class DemoCallback(val screen: DemoScreen, val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> (p1 as Set<*>).firstOrNull()?.let { screen.currentSample = LeadBook.samples[it as Int] as DemoChat }
            else -> screen.scheduled = p1 as FollowUpSuggestion
        }
        screen.render()
    }
}
