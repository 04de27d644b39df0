/*
 * A named list of MIME type strings, such as one filter choice.
 */
package app.ui

data class Preset(val label: String, val mimes: List<String>)
