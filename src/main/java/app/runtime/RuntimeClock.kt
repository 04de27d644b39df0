package app.runtime

/**
 * A clock of the transport runtime: [kind] 9 reads wall time (event times), 8 the uptime. Kind 19
 * is the client telemetry API's client key.
 */
class RuntimeClock(@JvmField val kind: Int)
