package app.view

import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.core.view.ViewCompat

/** Small view settings on top of ViewCompat. */
object ViewUtils {
    /** Marks [view] as a heading for screen readers. */
    @JvmStatic fun setHeading(view: View, heading: Boolean) = ViewCompat.setAccessibilityHeading(view, heading)

    @JvmStatic fun setAccessibilityHeading(view: View, heading: Boolean) = ViewCompat.setAccessibilityHeading(view, heading)

    @JvmStatic fun setSingleLine(view: TextView, singleLine: Boolean) = view.setSingleLine(singleLine)

    /** The framework accessibility delegate [view] has now, or null. */
    @JvmStatic fun getAccessibilityDelegate(view: View): View.AccessibilityDelegate? = view.accessibilityDelegate

    /** Sets [helper] as [view]'s accessibility delegate, through a [DelegateAdapter]. */
    @JvmStatic fun setAccessibilityDelegate(view: View, helper: AccessibilityDelegateHelper) = view.setAccessibilityDelegate(DelegateAdapter(helper))

    /** Tells the view's parent that [view] changed ([changeType]: the event's content change types) while accessibility is on. */
    @JvmStatic fun notifyAccessibilityChange(view: View, changeType: Int) {
        val manager = view.context.getSystemService(AccessibilityManager::class.java)
        if (manager != null && manager.isEnabled) view.parent?.notifySubtreeAccessibilityStateChanged(view, view, changeType)
    }
}
