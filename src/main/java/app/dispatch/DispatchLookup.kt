package app.dispatch

/** The Odoo reads and writes a call's overlay makes (stage changes, record lookups): OdooHelper2. */
typealias DispatchLookup = OdooHelper2
