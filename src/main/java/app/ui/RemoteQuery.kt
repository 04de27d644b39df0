package app.ui

import app.capture.model.OdooErrors

/** A query run against Odoo off the main thread (SuspendAction3 case 13); [describe] words its failure for the user. */
class RemoteQuery {
    companion object {
        fun describe(error: Throwable): String = OdooErrors.describeText(error)
    }
}
