package app.ui

/** A page that takes the value picked from a dialog's list (ItemClickHandler kind 1). */
interface ValuePicker {
    fun onValuePicked(value: Any?)
}
