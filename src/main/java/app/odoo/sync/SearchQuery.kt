package app.odoo.sync

/** The phones and e-mails one record search looks for (a call's number, a screen's contacts). */
typealias SearchQuery = ScreenKeys
