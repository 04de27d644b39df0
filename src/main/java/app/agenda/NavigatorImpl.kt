package app.agenda

import app.capture.model.OdooErrors
import app.rules.OdooActivityHelper

/** The agenda's account page: [helper] connects its accounts. */
class NavigatorImpl(val helper: OdooActivityHelper) {
    companion object {
        /** The line shown when connecting an account failed. */
        fun describeError(e: Exception): String = OdooErrors.describeText(e)
    }
}
