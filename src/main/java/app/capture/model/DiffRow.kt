/*
 * Pairs a field's current value, which may be null, with its proposed next value, plus flags for a
 * difference and an empty current value.
 */
package app.capture.model

data class DiffRow(val key: String, val label: String, val current: String?, val next: String, val differs: Boolean, val currentEmpty: Boolean)
