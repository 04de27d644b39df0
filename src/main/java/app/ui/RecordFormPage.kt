package app.ui

/** The form of a new record of [model]. */
class RecordFormPage(val model: String)
