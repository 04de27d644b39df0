package app.capture.model

/**
 * A lightweight {id, name} record.
 */
data class IdNameRecord(val recordId: Int, val recordName: String)
