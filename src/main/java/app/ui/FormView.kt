package app.ui

/** The generated form's renderer under the name its callbacks use ([FieldValueLookup]). */
typealias FormView = FormBuilder
