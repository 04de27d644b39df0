package app.activity3

/**
 * What ActivityService.createOrUpdateFollowUp reports: the activity id, what it did, the plan's
 * marker, the deadline and the earlier one.
 */
typealias FollowUpResult = PlanStatusEntry
