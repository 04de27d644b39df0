package records

/** One line of a one2many field: its [values] and the name it shows. */
class LineRow(val values: Map<String, Any?>, val displayName: String?)
