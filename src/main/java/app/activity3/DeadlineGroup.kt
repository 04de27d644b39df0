package app.activity3

import java.time.LocalDate

/**
 * Items listed under one date; the list may be null.
 */
class DeadlineGroup(val date: LocalDate, val items: List<Any?>?)
