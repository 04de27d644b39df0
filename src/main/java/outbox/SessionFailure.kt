/*
 * Marker type that carries an optional outbox entry and a reason string.
 */
package outbox

import app.util.BaseMarker

class SessionFailure(val source: OutboxEntry?, val reason: String) : BaseMarker()
