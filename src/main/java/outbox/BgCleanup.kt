/*
 * Data class pairing a session key and draft id with an optional queue entry.
 */
package outbox

data class BgCleanup(val sessionKey: String, val draftId: String, val queueEntry: String?)
