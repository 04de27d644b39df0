package app.calls

import android.view.View

/** One call of the call history: its call-log [row], the [call] made from it and its Odoo lookup. */
class RuleMatch(val row: CallLogRow, val call: CallRecord) {
    /** The Odoo lookup of the call's number; null until it has been loaded. */
    var lookup: LookupResult? = null

    /** True once a lookup was started for this call. */
    var matched = false

    /** True once the lookup has come back. */
    var loaded = false

    /** The call's row on screen; null until it is drawn. */
    var view: View? = null
}
