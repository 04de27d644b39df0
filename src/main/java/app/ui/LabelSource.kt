package app.ui

/** Gives a form's current label (e.g. the contact's name as typed). */
fun interface LabelSource {
    fun value(): Any?
}
