package app.capture.model

/**
 * A lightweight {id, name} record.
 */
data class IdNameRecord(val recordId: Int, val recordName: String) {
    /** The id and name under the names most callers read. */
    val id: Int get() = recordId
    val name: String get() = recordName
}
