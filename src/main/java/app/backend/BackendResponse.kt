package app.backend

/**
 * The backend's answer to an upload: [status] 1 = sent (the backend asks to wait
 * [nextRequestMillis] before the next request), 2 = failed for now (send again later), any other =
 * failed for good.
 */
class BackendResponse(@JvmField val status: Int, @JvmField val nextRequestMillis: Long)
