package panels

import android.app.Dialog

/**
 * The list of actions for one quick action slot (ActionRunnable2 12 stores the pick): the [store]
 * it writes to, the [refresher] of the panel that shows the slots, and the [dialog] it is shown in.
 */
class ActionPicker(@JvmField val store: Any?, @JvmField val refresher: Any?, private val dialog: Dialog) {
    fun dismiss() = dialog.dismiss()
}
