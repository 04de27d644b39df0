package app.ui

import app.calls.SearchListener

/** Where a form's fields come from: snapshot() the form as it stands; search(...) finds records for a field. */
interface FormSource {
    fun snapshot(): Any?

    fun search(model: String, query: String, filter: String?, listener: SearchListener)
}
