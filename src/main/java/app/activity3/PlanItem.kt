package app.activity3

/** An activity together with the activity state and deadline of its record. */
class PlanItem(
    val activity: Activity2?,
    val expanded: Boolean,
    val recordActivityState: String,
    recordActivitySummary: String,
    val recordActivityDeadline: String,
    val subtitle: String?,
    val selected: Boolean,
    val doneItems: ArrayList<*>?
)
