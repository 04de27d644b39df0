package app.widgets

/** A row of choice chips that opens to show them all ([expanded]); the [selected] one goes to [onSelect]. */
class ChoiceChips(val render: () -> Any?, val onSelect: (String) -> Any?) {
    var expanded = false
    var selected: String? = null
}
