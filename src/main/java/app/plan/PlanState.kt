package app.plan

import outbox.OutboxStore

/** The state a plan view shows: the store of queued save plans. */
class PlanState {
    var planStore: OutboxStore? = null
}
