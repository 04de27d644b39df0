package app.ui

/** The label lookup FormWidget hands to parseFieldErrors: [FieldValueLookup]. */
typealias FormCallback = FieldValueLookup
