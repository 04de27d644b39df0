/*
 * Handles results for a FollowUpController: kind 0 takes a Boolean from the follow-up switch, and
 * any other kind takes an error text and shows it as a banner that can be retried.
 */
package app.ui

import android.content.Context
import app.ui3.AlertBanner
import app.ui3.Tone
import app.ui3.ToggleSectionView

class ResultHandler(private val owner: FollowUpController, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val booleanValue = value as Boolean
                // switchSeeded is set only when suppressSwitch is off, but a true value shows the
                // form either way.
                if (!owner.suppressSwitch) {
                    owner.switchSeeded = true
                }
                if (booleanValue) {
                    owner.showForm()
                }
                return Unit
            }
            else -> {
                // Each call adds another Danger banner to the section body, and its "Try again"
                // button runs PendingTaskRunner(owner, 1).
                val s = value as String
                (owner.followUpView as ToggleSectionView).body.addView(
                    AlertBanner(
                        owner.context as Context,
                        Tone.Danger, s, "Try again",
                        PendingTaskRunner(owner, 1)
                    )
                )
                return Unit
            }
        }
    }
}
