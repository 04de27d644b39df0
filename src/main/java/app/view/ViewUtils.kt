package app.view

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat

/** Small view settings on top of ViewCompat. */
object ViewUtils {
    /** Marks [view] as a heading for screen readers. */
    @JvmStatic fun setHeading(view: View, heading: Boolean) = ViewCompat.setAccessibilityHeading(view, heading)

    @JvmStatic fun setAccessibilityHeading(view: View, heading: Boolean) = ViewCompat.setAccessibilityHeading(view, heading)

    @JvmStatic fun setSingleLine(view: TextView, singleLine: Boolean) = view.setSingleLine(singleLine)
}
