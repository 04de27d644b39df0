package app.screens

/** A field of fixed choices: its chosen [value], drawn again by [render]; [changed] tells its form. */
class ChoiceField(val render: () -> Any?, val changed: () -> Any?) {
    var enabled = true
    var invalid = false
    var value: String? = null
}
