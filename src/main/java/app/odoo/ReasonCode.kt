package app.odoo

/** Why an Odoo call failed, as the retry logic sorts it: the outbox's error kinds. */
typealias ReasonCode = outbox.ErrorKind
