package app.ui

import app.velmelor.ActivityItem

/**
 * ActivityAction's kind 1 (cancel) and its else kind (open the linked record), which nothing
 * builds, moved here as they were: ActivityCall, the screen's perform/host/session, the item's
 * resId/title() and RecordPage's 7-argument form exist nowhere.
 */
class ActivityAction2(private val owner: ActivitiesScreen, private val item: ActivityItem, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            1 -> {
                val call = ActivityCall(item, 0)
                owner.perform("Activity cancelled.", call)
            }
            else -> {
                val screen = owner
                val host = screen.host
                host.navigateTo(RecordPage(item.model, item.resId, item.title(), screen.session, false, null, 48))
            }
        }
        return Unit
    }
}
