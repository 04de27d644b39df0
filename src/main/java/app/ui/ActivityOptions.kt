package app.ui

import android.view.View

/** How an activity draft's save reports: [errorHelp] turns Odoo's refusal into a help card, when the draft has one. */
class ActivityOptions(val errorHelp: ErrorHelp?) {
    fun interface ErrorHelp {
        fun helpCardFor(message: String?): View?
    }
}
