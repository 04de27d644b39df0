package app.dispatch

/** The Odoo reads the rule record builder makes (fieldsOf, findByName): OdooHelper2 built on a client. */
typealias OdooLookup = OdooHelper2
