package app.activity2

import app.dispatch.AppServices

/** The Today data kept for the signed-in accounts: the feed AppServices holds. */
internal object PlanCache {
    fun current(): ActivityFeed = AppServices.dayCounterStore
}
