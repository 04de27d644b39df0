/*
 * Holds one label and value pair, printed as Row(label=…, value=…).
 */
package app.ui

data class InfoRow(val label: String, val value: String) {
    override fun toString(): String = "Row(label=$label, value=$value)"
}
