/*
 * A labelled fix that pairs its label with a map from string keys to values.
 */
package app.rules

data class Fix(val label: String, val set: Map<String, Any?>)
