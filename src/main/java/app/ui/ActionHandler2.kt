/*
 * Runs one of three MeetingPanel callbacks chosen by kind: setting whether past meetings are
 * shown, reacting to a sent answer, or unlinking a calendar event. Each branch works through the
 * panel's shared env, and invoke returns Unit whichever branch runs.
 */
package app.ui

import app.activity.ActivityCounter
import app.activity3.ActivityRepository
import app.capture.model.ApiException
import app.company.CompanyContext
import org.json.JSONObject
import outbox.DraftUtils

/** Callbacks of a [MeetingPanel]; [kind] selects which one runs. */
internal class ActionHandler2(
    private val owner: MeetingPanel,
    private val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                // Only the Int 1 turns on past meetings and any other Int turns them off; the
                // expanded meeting is reset to 0 before the poller runs.
                owner.showPast = (value as Int) == 1; owner.expandedMeetingId = 0; owner.env.poller?.run()
            }

            1 -> {
                // Reloads with true and passes the poller run as the block given to load.
                ActivityCounter.count++; owner.env.host.setTitle("Answer sent."); owner.env.load(true) { owner.env.poller?.run() }
            }

            else -> {
                val id = value as Int
                val c = CompanyContext.applyDayContext(owner.env.host.client)
                setOf(*arrayOf("NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED", "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB"))
                try {
                    c.callKw(
                        "calendar.event", "unlink",
                        DraftUtils.jsonArray(
                            DraftUtils.jsonArray(id),
                        ),
                        JSONObject(),
                        true,
                    )
                } catch (ex: ApiException) {
                    // A not-found error is swallowed, so an event that is already gone counts as
                    // unlinked; any other ApiException reaches the caller.
                    if (!with(ActivityRepository) { ex.isNotFound() }) throw ex
                }
            }
        }
        return Unit
    }
}
