package app.velmelor

/** Where an activity's deadline falls (overdue, today, upcoming, none): the deadline buckets My day sorts by. */
typealias ActivityBucket = app.odoo.sync.DeadlineBucket
