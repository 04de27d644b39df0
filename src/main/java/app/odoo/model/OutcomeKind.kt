package app.odoo.model

/** How a record leaves its stages: a lead won or lost, an applicant refused, a task cancelled, or reactivated. */
enum class OutcomeKind { WON, LOST, REFUSED, CANCELED, REACTIVATED }
