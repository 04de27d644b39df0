/*
 * Holds one keyed note with a payload, an attempt count, a code and a sticky flag.
 */
package app.calls

internal class NoteRecord(val key: String, val label: String, val payload: kotlin.collections.List<kotlin.Any?>, val attempts: kotlin.Int, val code: kotlin.Int, val note: String, val sticky: kotlin.Boolean)
