package app.home

/** The state of the context panel under the name the overlay start uses: app.odoo.sync.ContextManager. */
typealias HomeStatus = app.odoo.sync.ContextManager
