package app.core

/** The Odoo actions holder (its roles: form defaults, number lookup, chatter notes) under the name the screens' jobs use. */
typealias OdooActions = app.dispatch.OdooHelper2
