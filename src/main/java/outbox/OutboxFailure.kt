/*
 * Pairs an optional outbox entry with a text reason for failing.
 */
package outbox

import app.util.BaseMarker

class OutboxFailure(val message: OutboxEntry?, val reason: String) : BaseMarker()
