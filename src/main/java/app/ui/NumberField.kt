package app.ui

import android.widget.EditText

/** A phone number field: its [input] box. */
class NumberField(val input: EditText)
