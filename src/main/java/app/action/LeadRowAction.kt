package app.action

import app.rules.DemoLead

/**
 * A button on a practice follow-up row: kind 1 marks the lead done, any other kind moves its
 * follow-up one day later. The practice list is then drawn again.
 */
internal class LeadRowAction(
    private val screen: DemoScreen,
    private val lead: DemoLead,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        @Suppress("UNCHECKED_CAST")
        val leads = screen.model.leads as ArrayList<DemoLead>
        val index = leads.indexOfFirst { it.id == lead.id }
        if (index >= 0) {
            leads[index] = if (kind == 1) lead.copy(done = true) else lead.copy(due = (lead.due ?: screen.model.today).plusDays(1))
        }
        screen.render()
    }
}
