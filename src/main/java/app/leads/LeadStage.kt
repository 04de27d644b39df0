package app.leads

/** A stage of the CRM pipeline: its Odoo [id] and [name]. */
data class LeadStage(val id: Int, val name: String)
