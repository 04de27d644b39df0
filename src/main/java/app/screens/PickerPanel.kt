package app.screens

/** A picker shown over a form; [apply] takes over what was picked. */
class PickerPanel(private val onApply: () -> Any?) {
    fun apply() {
        onApply()
    }
}
