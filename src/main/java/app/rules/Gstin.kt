/*
 * Holds a parsed GSTIN; state and pan stay empty unless shape matched.
 */
package app.rules

data class Gstin (
    val value: String,
    val shape: Boolean,
    val checksum: Boolean,
    val state: String,
    val pan: String
)
