package app.runtime

/**
 * A clock of the transport runtime: [kind] 9 reads wall time (event times), 8 the uptime.
 */
class RuntimeClock(@JvmField val kind: Int)
