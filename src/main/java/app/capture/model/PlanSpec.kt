package app.capture.model

/** A plan rebuilt from the outbox: the capture plan. */
typealias PlanSpec = CapturePlan
