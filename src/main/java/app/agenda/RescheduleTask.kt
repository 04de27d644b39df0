package app.agenda

import app.dispatch.OdooHelper2
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem
import java.time.LocalDate

/** Moves an agenda item's deadline to [day] in Odoo ([kind] 0): the date move the cards make. */
class RescheduleTask(private val item: AgendaItem, private val day: LocalDate, private val kind: Int) : () -> ActionResult {
    override fun invoke(): ActionResult = OdooHelper2.loadForDate(OdooHelper2(), item, day)
}
