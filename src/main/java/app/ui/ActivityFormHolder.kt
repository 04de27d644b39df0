package app.ui

/**
 * An activity form's e-mail picker: [controller] keeps the e-mails picked, in tap order, and
 * [refresh] redraws the picks (ActionDispatcher's e-mail toggle).
 */
class ActivityFormHolder(val controller: EmailSelection, private val redraw: () -> Unit) {
    fun refresh() = redraw()

    /** The picked e-mail addresses, in the order they were tapped. */
    class EmailSelection {
        val selectedEmails = LinkedHashSet<String>()
    }
}
