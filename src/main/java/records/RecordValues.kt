package records

/** Compares record values. */
object RecordValues {
    /** True when every value of [values] is the one [defaults] gives for its field. */
    fun matches(values: Map<String, Any?>, defaults: Map<String, Any?>): Boolean =
        values.all { (name, value) -> defaults[name] == value }
}
