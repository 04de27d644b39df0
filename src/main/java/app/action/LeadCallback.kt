package app.action

import app.activity2.LeadRow

/** What the quiet list does once a record action went through: kind 0 drops the row from the list. */
internal class LeadCallback(val lead: LeadRow, val kind: Int) : (QuietScreen) -> Unit {

    override fun invoke(screen: QuietScreen) {
        screen.records = screen.records?.filter { it.id != lead.id || it.model != lead.model }
    }
}
