package app.server

/** What the health check learned from the server: the probe's result (version, reachability, clock). */
typealias ServerSession = app.domain.ProbeResult
