/*
 * Adapts accessibility info and actions for several custom views through one
 * View.AccessibilityDelegate, with mode choosing how state is cast and read.
 * onInitializeAccessibilityNodeInfo fills the node a screen reader sees, and
 * performAccessibilityAction runs the custom actions that node advertised, so both must agree on
 * action ids. Only modes 0 and 3 handle actions themselves; every other mode defers to the
 * platform. State is read fresh on each call, so the node always reflects the view's current
 * state.
 */
package app.overlay

import android.view.View
import app.ui.QuickActions
import app.ui3.LabeledEditField
import app.ui3.SwipeActionView
import com.synoria.capture.R

/**
 * mode and the runtime type of state must match, since a mismatch throws ClassCastException at the
 * first accessibility query rather than at construction.
 */
class AccessibilityHelper(val mode: Int, val state: Any) : View.AccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(host: android.view.View, info: android.view.accessibility.AccessibilityNodeInfo) {
        when (mode) {
            0 -> {
                super.onInitializeAccessibilityNodeInfo(host, info)
                val bubble = state as FloatingBubble
                // The actions offered depend on the current bubble mode, so a node built in one
                // mode lists nothing from the other mode.
                if (bubble.mode == BubbleMode.BUBBLE) {
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(R.id.action_open_bubble_menu, "Open the menu"))
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(R.id.action_hide_bubble, "Hide the plus button"))
                } else {
                    info.contentDescription = "Odoo Quick Capture: show the plus button"
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(R.id.action_show_bubble, "Show the plus button"))
                }
            }
            1 -> {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reported as a switch so screen readers announce it as on or off; the checked
                // value is read from state on every query.
                info.className = "android.widget.Switch"
                info.isCheckable = true
                info.isChecked = (state as o5.a_2).a() as Boolean
            }
            2 -> {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = "android.widget.Button"
                val isExpanded = (state as QuickActions).invoke() as Boolean
                // Only the action that changes the current state is offered: collapse while
                // expanded, expand otherwise.
                info.addAction(
                    if (isExpanded) android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                    else android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND
                )
            }
            3 -> {
                // Each swipe item becomes a custom action whose id is swipe_action_0 plus its
                // index, so performAccessibilityAction can recover the item by subtraction.
                super.onInitializeAccessibilityNodeInfo(host, info)
                (state as SwipeActionView).items.forEachIndexed { index, actionItem ->
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(R.id.swipe_action_0 + index, actionItem.label))
                }
            }
            else -> {
                super.onInitializeAccessibilityNodeInfo(host, info)
                val field = state as LabeledEditField
                // The label becomes the hint; the error is set, and the node flagged invalid, only
                // when field.error is non-null.
                info.hintText = field.label
                field.error?.let {
                    info.error = it
                    info.isContentInvalid = true
                }
            }
        }
    }

    override fun performAccessibilityAction(host: android.view.View, action: Int, args: android.os.Bundle?): Boolean {
        return when (mode) {
            0 -> {
                val bubble = state as FloatingBubble
                when (action) {
                    R.id.action_open_bubble_menu -> {
                        bubble.openMenu()
                        true
                    }
                    R.id.action_show_bubble -> {
                        bubble.controller?.onEdgeTabTapped()
                        true
                    }
                    R.id.action_hide_bubble -> {
                        bubble.controller?.rebuild()
                        true
                    }
                    // A click on the edge tab goes to the same handler as the show action; on the
                    // full bubble it records user activity before collapsing, animated and marked
                    // user-initiated.
                    android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK -> {
                        if (bubble.mode == BubbleMode.EDGE_TAB) {
                            bubble.controller?.onEdgeTabTapped()
                        } else {
                            bubble.controller?.onUserActivity()
                            bubble.collapse(animated = true, userInitiated = true)
                        }
                        true
                    }
                    else -> super.performAccessibilityAction(host, action, args)
                }
            }
            3 -> {
                val view = state as SwipeActionView
                // Example: with three items, action swipe_action_0 + 2 gives index 2 and runs the
                // third item; ids outside the range, including platform actions, fall through to
                // super.
                val index = action - R.id.swipe_action_0
                if (index in view.items.indices) {
                    view.items[index].action.invoke()
                    true
                } else {
                    super.performAccessibilityAction(host, action, args)
                }
            }
            else -> super.performAccessibilityAction(host, action, args)
        }
    }
}
