package app.ui

import android.content.Context
import android.widget.TextView

/** The smart rules panel: the rules [store] and the status line under its export. */
class SmartRulesPanel(val host: Navigator, val store: Any?) {
    var statusView: TextView? = null

    fun context(): Context = host.getContext()
}
