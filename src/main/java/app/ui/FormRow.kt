package app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.domain2.DomainNode

/**
 * One field row of the generated form: the view occurrence ([node]), its input ([editor], also
 * read as [field]), the labelled row ([view]) with its caption ([label]) and error line ([error]).
 */
class FormRow(val node: DomainNode, val editor: FieldInput, val view: LinearLayout, val label: TextView, val error: TextView) {
    val field: FieldInput get() = editor

    /** Shows [message] under the input; null clears it. */
    fun showError(message: String?) {
        error.text = message.orEmpty()
        error.visibility = if (message == null) View.GONE else View.VISIBLE
    }
}
