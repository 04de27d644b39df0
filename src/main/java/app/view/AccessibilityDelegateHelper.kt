package app.view

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat

/**
 * A view's accessibility delegate (AccessibilityDelegateCompat); one made from an existing
 * framework delegate hands every call on to it.
 */
open class AccessibilityDelegateHelper : AccessibilityDelegateCompat {
    constructor() : super()

    constructor(original: View.AccessibilityDelegate) : super(original)
}
