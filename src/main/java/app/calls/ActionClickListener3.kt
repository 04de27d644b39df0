package app.calls

import android.view.View
import android.widget.TextView
import app.util.HapticFeedback
import app.capture.model.RecordText
import app.capture.model.getName
import app.ui.RecordPicker
import app.util.DesignSettings
import app.ui3.TextStyles
import app.ui.QuickCaptureSheet

/**
 * ActionClickListener's kinds 13 (the quick-capture sheet's capture toggle) and 15 (a row of
 * RecordListLoader's list); the kinds no caller builds stand in ActionClickListener4.
 */
class ActionClickListener3(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            // Only a String tag counts as a suggestion. The suggestion view is hidden (8 is
            // View.GONE) before the search runs.
            13 -> { val label = target as TextView; val chip = payload as QuickCaptureSheet; HapticFeedback.performTickHaptic(label); val searchBox = chip.callback.host; val tag = chip.captureToggle.tag; val query: String? = if (tag is String) tag else null; if (query != null) { chip.captureToggle.visibility = 8; searchBox.performSearch(query) } }
            // Clears the row first so only one "Selected:" line is ever shown. Style 1 is bold,
            // and visibility 0 makes the row visible.
            15 -> { val picker = target as RecordPicker; val record = payload as RecordText; val row = picker.selectionRow; row.removeAllViews(); val context = picker.getContext(); val text = "Selected: " + record.getName(); val color = DesignSettings.getThemeColors().textPrimary; val selected = TextView(context); selected.setText(text); TextStyles.setSizeSp(selected, 13.0f); selected.setTextColor(color); selected.setTypeface(selected.getTypeface(), 1); row.addView(selected); row.setVisibility(0); picker.onSelect(record) }
        }
    }
}
