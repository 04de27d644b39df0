package panels

/** A default value kept for one field: its [key], the field's [label] and the [value]. */
class FieldDefault(@JvmField val key: String, @JvmField val label: String, @JvmField val value: String)
