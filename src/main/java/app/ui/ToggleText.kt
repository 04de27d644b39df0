package app.ui

import android.view.View
import android.widget.TextView
import app.ui3.ToggleSectionView

/** Shows [text] on [label] while [section] is switched on ([checked]), and hides the label while it is off. */
fun bindToggleText(label: TextView, text: String, section: ToggleSectionView, checked: Boolean) {
    label.text = text
    label.visibility = if (checked && section.switch.isChecked) View.VISIBLE else View.GONE
}
