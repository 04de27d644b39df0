package app.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** The framework delegate ViewUtils sets on a view: it hands each call on to its [helper]. */
class DelegateAdapter(@JvmField val helper: AccessibilityDelegateHelper) : View.AccessibilityDelegate() {
    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean =
        helper.dispatchPopulateAccessibilityEvent(host, event)

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) = helper.onPopulateAccessibilityEvent(host, event)

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) = helper.onInitializeAccessibilityEvent(host, event)

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) =
        helper.onInitializeAccessibilityNodeInfo(host, AccessibilityNodeInfoCompat.wrap(info))

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean =
        helper.onRequestSendAccessibilityEvent(host, child, event)

    override fun sendAccessibilityEvent(host: View, eventType: Int) = helper.sendAccessibilityEvent(host, eventType)

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) = helper.sendAccessibilityEventUnchecked(host, event)

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProvider? =
        helper.getAccessibilityNodeProvider(host)?.provider as AccessibilityNodeProvider?

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
        helper.performAccessibilityAction(host, action, args)
}
