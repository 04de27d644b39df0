package persistence

import app.runtime.a_2
import app.runtime.b_2

/**
 * An event as the event store keeps it: its row [id], the destination [context] it goes to and the
 * event [record] itself.
 */
class StoredEvent(@JvmField val id: Long, @JvmField val context: b_2, @JvmField val record: a_2)
