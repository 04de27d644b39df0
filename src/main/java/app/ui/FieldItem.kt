/*
 * Holds one labelled field's key, label, value and an optional hint.
 */
package app.ui

internal class FieldItem(
    val key: String, val label: String, val value: String, val hint: String?
)
