/*
 * Builds the accessibility node for a view in one of three modes and, in mode 1, carries out the
 * custom actions it offered. Mode 0 reports a caller-chosen class name and reads its checked state
 * from a lambda. Mode 1 offers move actions based on the row's position in a ReorderList. Any
 * other mode reports a CheckBox that is checked when the FolderItem's media id is a key of the
 * panel state's map. The action ids added in onInitializeAccessibilityNodeInfo must be the same
 * ids matched in performAccessibilityAction.
 */
package app.ui3

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import app.media.FolderItem
import calendar.sync.FileListPanel
import com.synoria.capture.R
import java.util.ArrayList

/**
 * data and extra are untyped and are cast differently in each mode, so pairing the wrong objects
 * with a mode fails with ClassCastException at the first accessibility query.
 */
class AccessibilityActionDelegate(
    private val data: Any,
    private val mode: Int,
    private val extra: Any) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
        when (mode) {
            0 -> {
                super.onInitializeAccessibilityNodeInfo(view, info)
                info.className = data as String
                info.isCheckable = true
                // The lambda is read each time the node is built, so the reported state follows
                // the current value without re-creating the delegate.
                info.isChecked = (extra as Function0<*>).invoke() as Boolean
            }
            1 -> {
                super.onInitializeAccessibilityNodeInfo(view, info)
                val items = (data as ReorderList).rows as ArrayList<*>
                // Position is looked up fresh each time, so the offered actions match the current
                // order after earlier moves; with three rows, the middle row (index 1) gets all
                // three actions.
                val index = items.indexOf(extra as LinearLayout)
                if (index > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.style.AlertDialog_AppCompat_Light, "Move up"))
                if (index < items.size - 1) info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.style.Animation_AppCompat_Dialog, "Move down"))
                if (index > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.style.Animation_AppCompat_DropDownUp, "Move to top"))
            }
            else -> {
                super.onInitializeAccessibilityNodeInfo(view, info)
                info.className = "android.widget.CheckBox"
                info.isCheckable = true
                val viewModel = (data as FileListPanel).state
                val item = extra as FolderItem
                info.isChecked = (viewModel.stateFlow.second as LinkedHashMap<*, *>).containsKey(item.media.id)
            }
        }
    }

    /**
     * Only mode 1 handles actions. A matched action returns true even when the bounds check skips
     * the move, for example Move up on index 0.
     */
    override fun performAccessibilityAction(view: View, action: Int, args: Bundle?): Boolean {
        return when (mode) {
            1 -> {
                val holder = data as ReorderList
                val lambda = holder.onMove as (Int, Int) -> Any?
                val items = holder.rows as ArrayList<*>
                val index = items.indexOf(extra as LinearLayout)
                when (action) {
                    R.style.AlertDialog_AppCompat_Light -> {
                        if (index > 0) lambda.invoke(index, index - 1); true
                    }
                    R.style.Animation_AppCompat_Dialog -> {
                        if (index < items.size - 1) lambda.invoke(index, index + 1); true
                    }
                    R.style.Animation_AppCompat_DropDownUp -> {
                        if (index > 0) lambda.invoke(index, 0); true
                    }
                    else -> super.performAccessibilityAction(view, action, args)
                }
            }
            else -> super.performAccessibilityAction(view, action, args)
        }
    }
}
