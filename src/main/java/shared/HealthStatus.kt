package shared

/** The environment a phone health check ran in, as HealthCheckFragment keeps it. */
typealias HealthStatus = app.checks.CheckEnvironment
