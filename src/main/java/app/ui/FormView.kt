package app.ui

/**
 * The generated form as Callback22 (kinds 25-27) and FieldValueLookup name it: the same builder
 * FormWidget keeps as formRecord (rows, pending, saveTask, state/formState, labelFor).
 */
typealias FormView = FormBuilder
