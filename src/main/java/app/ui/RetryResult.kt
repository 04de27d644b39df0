package app.ui

import outbox.OutboxEntry

/**
 * The outcome of trying every pending save again (StatusUpdater, IoTask 10): the names of the
 * records now saved, the reason a save still waits (its last error), and the saves that still need
 * a fix from the user.
 */
class RetryResult(val saved: List<String>, val message: String?, val needsFix: List<OutboxEntry>)
