package app.ui

/** Edits which fields of [model] must be filled before a save. */
class RequiredFieldsEditor(val model: String)
