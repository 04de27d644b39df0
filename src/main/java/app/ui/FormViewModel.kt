package app.ui

import app.form.FormSession

/** The record form's state: the session being edited, if any; [refresh] redraws the form. */
class FormViewModel(private val redraw: () -> Unit) {
    var session: FormSession? = null

    fun currentSession(): FormSession? = session

    fun refresh() = redraw()
}
