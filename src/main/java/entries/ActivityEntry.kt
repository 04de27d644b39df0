package entries

/** An activity row's record: record [recordId] of [model], which a tap on the row opens. */
class ActivityEntry(val model: String, val recordId: Int)
