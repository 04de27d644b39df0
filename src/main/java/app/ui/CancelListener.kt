package app.ui

/** The event editor's "Cancel" (kind 0): clears the calendar options' result area. */
internal class CancelListener(private val host: CalendarOptionsView, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        host.resultContainer.removeAllViews()
        return Unit
    }
}
