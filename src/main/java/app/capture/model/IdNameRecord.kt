package app.capture.model

/**
 * A lightweight {id, name} record.
 */
data class Rec(val id: Int, val name: String)
