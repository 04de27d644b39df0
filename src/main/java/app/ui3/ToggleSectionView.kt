/*
 * Stacks a SwitchRow header over a vertical body that is visible only while the switch is checked.
 * The switch is set to its initial state before CheckedChangeHandler is attached, so that first
 * assignment does not pass through the handler.
 */
package app.ui3

import android.content.Context
import android.widget.LinearLayout
import app.media.UiHelpers
import app.ui.CheckedChangeHandler

class ToggleSectionView(
    context: Context,
    title: String,
    description: String,
    icon: Int?,
    accent: AccentColor,
    checked: Boolean,
    val changeListener: (Boolean) -> Unit
) : LinearLayout(context) {
    val row = SwitchRow(context, title, description, icon, accent)
    val body = LinearLayout(context).apply {
        orientation = VERTICAL
        visibility = GONE
    }
    private val headerFrame = DividerLinearLayout(context)
    val mirrors = ArrayList<(Boolean) -> Unit>()

    val switch: ToggleSwitch
        get() = row.switch

    init {
        orientation = VERTICAL
        headerFrame.addView(row, ThemedViews.createLayoutParams(0, 0, 7))
        addView(headerFrame, ThemedViews.createLayoutParams(0, 0, 7))
        val bodyParams = ThemedViews.createLayoutParams(0, 0, 7)
        bodyParams.topMargin = UiHelpers.dpToPx(context, 1, 12f).toInt()
        addView(body, bodyParams)
        row.switch.isChecked = checked
        // Visibility is set from checked here so that a section created checked opens expanded
        // without any change event.
        body.visibility = if (checked) VISIBLE else GONE
        row.switch.setOnCheckedChangeListener(CheckedChangeHandler(6, this))
    }

    /** The whole section (TaskReminderSection shows and hides it). */
    val root: android.view.View get() = this
}
