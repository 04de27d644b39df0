package app.calls

import app.health.HealthRow
import app.health2.HealthCheckFragment
import shared.HealthStatus

/** HealthCheckFragment's environment under the name TaskRunnable 16 sets it by. */
internal var HealthCheckFragment.status: HealthStatus?
    get() = environment
    set(value) { environment = value }

/** HealthCheckFragment's result rows under the name TaskRunnable 16 sets them by. */
@Suppress("UNCHECKED_CAST")
internal var HealthCheckFragment.checks: List<*>?
    get() = results
    set(value) { results = value as List<HealthRow>? }

/** The check is loading while the fragment has no results; loading again drops them. */
internal var HealthCheckFragment.loading: Boolean
    get() = results == null
    set(value) { if (value) results = null }

/** Redraws the fragment from its results. */
internal fun HealthCheckFragment.render() = refresh()
