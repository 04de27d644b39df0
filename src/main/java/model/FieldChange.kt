package model

/** One field an update would change: its [key] and [label], the record's value now and the new one. */
data class FieldChange(val key: String, val label: String, val oldValue: String, val newValue: String)
