package app.ui

import android.widget.EditText

/** A form's declared-settings input: [editor] holds the text the user declared. */
class DeclaredInput(@JvmField val editor: EditText)

/** The editor's text as it stands. */
fun EditText.currentText(): String = text?.toString() ?: ""
