package app.capture.model

/** The kind of input a capture field takes. */
enum class FieldType { CHAR, TEXT, SELECT, SELECTION, PHONE, EMAIL, URL, DATE, DATETIME, CHECK, BOOL, NUMBER, FLOAT, M2O, M2M, RECORD_REF }
