package app.ui

/** The starting values a new record's form opens with. */
class FormDraft(val values: Map<String, String>)
