package app.odoo

import app.capture.model.OdooErrors

/** The sentence shown for a failed Odoo call. */
object ErrorText {
    fun describe(e: Throwable): String = OdooErrors.describeText(e)
}
