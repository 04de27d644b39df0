package agenda

import app.capture.model.OdooClient
import app.tasks2.OdooModels
import app.velmelor.ActivityFetchTask
import app.velmelor.ActivityItem
import app.velmelor.DeadlineCalendar
import app.velmelor.PrefsHolder

/**
 * My day's activities of [uid] on [day] (ActivityFetchTask): due today into [activities], and into
 * [overdue] and [upcoming]; every one fetched also goes into bucket 0 of [buckets].
 */
class ActivityLoader(
    private val modules: OdooModels,
    private val uid: Int,
    private val day: DeadlineCalendar,
    private val client: OdooClient,
    private val settings: PrefsHolder,
    private val activities: ArrayList<ActivityItem>,
    private val overdue: ArrayList<ActivityItem>,
    private val upcoming: ArrayList<ActivityItem>,
    private val buckets: Array<ArrayList<ActivityItem>>,
) : () -> Unit {
    override fun invoke() {
        ActivityFetchTask(modules, uid, day, client, settings, overdue, activities, upcoming).invoke()
        buckets[0].addAll(overdue + activities + upcoming)
    }
}
