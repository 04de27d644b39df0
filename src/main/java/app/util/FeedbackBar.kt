package app.util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.ui3.UndoBar

object FeedbackBar {

    /**
     * Shows an [UndoBar] at the bottom of the activity's content frame. Returns false when
     * the context is not an activity or its content view is not a FrameLayout.
     */
    fun showSnackbar(ctx: Context, text: String, key: Long, onDismiss: (() -> Unit)?, undo: (() -> Unit)?): Boolean {
        // Works only when the content root is a FrameLayout; otherwise nothing is shown and false
        // is returned.
        val host = (ctx as? Activity)
            ?.findViewById<View>(android.R.id.content)
            ?.let { it as? FrameLayout }
            ?: return false
        val activity = ctx as? Activity ?: return false
        // Added over existing content, full width at the bottom, inset 12 dp at the sides and 24
        // dp from the bottom.
        host.addView(
            UndoBar(activity, text, undo, key, onDismiss),
            FrameLayout.LayoutParams(
            -1, -2,
            Gravity.BOTTOM
            ).apply {
                setMargins(DesignSettings.dpToPixels(activity, 12), 0, DesignSettings.dpToPixels(activity, 12),
                    DesignSettings.dpToPixels(activity, 24))
            },
        )
        return true
    }


}
