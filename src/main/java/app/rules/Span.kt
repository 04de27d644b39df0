/*
 * Marks a start and an end offset tied to one Recurrence part.
 */
package app.rules

class Span(val start: Int, val end: Int, val part: Recurrence)
