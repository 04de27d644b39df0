/*
 * Groups a name and a list of item strings under one display label.
 */
package app.calls

internal class LabeledGroup(val label: String, val name: String, val items: List<String>)
