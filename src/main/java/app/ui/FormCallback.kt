package app.ui

/**
 * FormWidget.buildView's field-label lookup for parseFieldErrors: FieldValueLookup(form, 0 | 1),
 * the label of a shown row with the key, else the form state's value.
 */
typealias FormCallback = FieldValueLookup
