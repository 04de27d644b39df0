package app.calendar

/** The event was not written: what is wrong with it. */
class InvalidDraft(val errors: List<String>) : CreateEventResult() {
    /** [errors] under the name the calendar check reads. */
    val messages: List<String> get() = errors
}
