package app.velmelor

import app.menu.NamedValues

/**
 * The team overview at [timeMs]: one row per member, and a [note] explaining an empty or
 * one-sided result ("" when there is nothing to say).
 */
data class Snapshot(val rows: List<NamedValues>, val note: String, val timeMs: Long)
