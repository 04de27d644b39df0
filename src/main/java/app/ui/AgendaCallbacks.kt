package app.ui

import app.odoo.sync.AgendaItem
import java.time.LocalDate

/** What an agenda card's actions do with its item. */
interface AgendaCallbacks {
    fun onDone(item: AgendaItem, callback: DoneCallback)

    fun onOpenDetails(item: AgendaItem)

    fun onClaim(item: AgendaItem)

    fun onReschedule(item: AgendaItem, day: LocalDate, callback: RescheduleCallback)

    fun onFollow(item: AgendaItem)

    fun onOpen(item: AgendaItem)

    fun onOpenInOdoo(item: AgendaItem)

    fun onOpenRecord(item: AgendaItem)
}
