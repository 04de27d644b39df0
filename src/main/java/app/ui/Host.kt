package app.ui

/** The screen host under the name the background actions use. */
typealias Host = Navigator

/** Odoo reads and writes through one client. */
typealias OdooGateway = app.odoo.sync.OdooRecordGateway

/** The record search screen. */
typealias SearchScreen = SearchPage

/** A record's chatter screen. */
internal typealias ChatterScreen = ChatterPanel
