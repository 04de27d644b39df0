package app.odoo.sync

/** The context actions (open in browser, agenda items) are OdooHelper2's, built on (context, plan store). */
typealias ActionRegistry = app.dispatch.OdooHelper2
