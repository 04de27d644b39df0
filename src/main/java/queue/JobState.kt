package queue

/** Where a save job stands: an outbox entry's status. */
typealias JobState = outbox.ItemStatus
