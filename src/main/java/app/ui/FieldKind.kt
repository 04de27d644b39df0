package app.ui

/** How a record page shows a field's value: text, a related record's name, HTML, an amount, a date and time, or a choice. */
enum class FieldKind { TEXT, RELATION, HTML, AMOUNT, DATETIME, SELECTION }
