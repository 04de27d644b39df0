package app.form

/** How a default value is written for a field: as text, a number, a record, records, a choice, yes/no, a date or a date-time. */
enum class FieldType { TEXT, NUMBER, M2O, M2M, SELECT, CHECK, DATE, DATETIME }
