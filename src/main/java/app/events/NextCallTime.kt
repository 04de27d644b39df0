package app.events

import app.runtime.b_2

/**
 * When the backend of [context] may next be called, in wall-clock milliseconds.
 */
class NextCallTime(@JvmField val timeMillis: Long, @JvmField val context: b_2)
