package app.records

/** A named group of a record form's fields and its place ([sequence]) on the form. */
data class FieldGroup(val name: String, val sequence: Int)
