package app.screens

/** The plan's Odoo session (the tasks tab's d_2) under the name the tab's star click casts it to. */
typealias Worker = app.ui.OdooSession
