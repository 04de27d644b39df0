package app.util

/** A value for a many-to-many field: a list as it is, a single value as a one-entry list. */
fun toM2mValue(value: Any?): Any? = if (value is List<*>) value else listOfNotNull(value)
