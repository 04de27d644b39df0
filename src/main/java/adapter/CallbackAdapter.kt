package adapter

import app.tabs.TabSelectionListener
import callback.ItemCallback

/** A tab strip's selection handed on to a NotificationUi list callback (kind 2: the picked index). */
class CallbackAdapter(kind: Int, private val callback: ItemCallback) : TabSelectionListener {
    override fun onTabSelected(index: Int) {
        callback(index)
    }
}
