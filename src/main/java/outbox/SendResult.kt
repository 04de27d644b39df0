package outbox

import app.util.BaseMarker

/** What sending one outbox entry gave: [Success], or a [Failure] with its reason. */
sealed class SendResult

/** The entry is saved in Odoo. */
object Success : SendResult()

/**
 * The entry was not saved: [error] is a [SessionFailure] when Odoo needs a new login, else an
 * [OutboxFailure].
 */
class Failure(val error: BaseMarker) : SendResult()
