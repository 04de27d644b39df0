package service

/** Hands ActivityEditor the Odoo service it loads the follow-up form with (its `service`). */
typealias ServiceSupplier = () -> Any?
