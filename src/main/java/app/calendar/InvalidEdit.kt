package app.calendar

/** The edit was refused before any write; [errors] tell why. */
class InvalidEdit(val errors: List<String>)
