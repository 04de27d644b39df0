package app.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.address.Extraction

/**
 * A screen that reads a record out of its input text: the extract button starts a run keyed by
 * [requestKey], whose result lands in [extraction] and is shown in the summary line.
 */
class ZContext(var hostActivity: Activity?, val views: Views) {

    class Views(
        val input: EditText,
        val suggestions: LinearLayout,
        val extractButton: View,
        val saveButton: View,
        val summary: TextView,
    )

    var requestKey: String? = null
    var extracting = false
    var extraction = Extraction()

    fun inputField(): EditText = views.input

    fun renderExtraction() {
        views.summary.text = listOf(extraction.name, extraction.company, extraction.title)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    /** Shows [suggestion] under the input; null clears it. */
    fun showSuggestion(suggestion: String?) {
        views.suggestions.removeAllViews()
        if (suggestion != null) {
            views.suggestions.addView(TextView(views.suggestions.context).apply { text = suggestion })
        }
    }

    fun updateSaveButton() {
        views.saveButton.isEnabled = !extracting && inputField().text.isNotBlank()
    }
}
