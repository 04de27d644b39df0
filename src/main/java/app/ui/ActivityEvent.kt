package app.ui

/** An event about the activity [activityId] on the record [resId]; [kind] tells what to do with it. */
data class ActivityEvent(val activityId: Int, val resId: Int, val kind: Int, val extra: Any?)
