package app.calls

/** The error text of a failed Odoo call, as the call screens word it. */
typealias CallErrors = app.menu.ErrorMessages

/** The same text under the name the call card's load uses. */
typealias ErrorText = app.menu.ErrorMessages

/** Where a call screen reads records from, under the name the card's batch read uses. */
typealias RecordSource = LookupSource
