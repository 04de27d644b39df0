package app.ui3

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/** Announces a clickable view as a button. */
open class AccessibilityDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = "android.widget.Button"
    }
}

/** The button role under the names the rows and buttons use. */
typealias ButtonAccessibilityDelegate = AccessibilityDelegate
typealias ButtonRoleDelegate = AccessibilityDelegate
typealias RowAccessibilityDelegate = AccessibilityDelegate
typealias ClickableAccessibilityDelegate = AccessibilityDelegate
typealias AppAccessibilityDelegate = AccessibilityDelegate
typealias SettingsAccessibilityDelegate = AccessibilityDelegate

/** A role and checked state given by class name and a state lambda (mode 0). */
typealias RoleAccessibilityDelegate = AccessibilityActionDelegate
typealias ClassNameAccessibilityDelegate = AccessibilityActionDelegate
typealias HeaderAccessibilityDelegate = AccessibilityDelegate
