package app.ui

/**
 * The first-commit callers' name for Callback2 as a click or thread action (() -> Unit): the
 * rules tile (21), the "+ model" links (22), the record types page (6, 7), the calendar and Google
 * Tasks actions (11-13, 15, 16) and the web login's work (28) run Callback2's kind on [first] and
 * [second].
 */
class ActionRunner2(private val first: Any?, private val kind: Int, private val second: Any?) : () -> Unit {
    override fun invoke() {
        Callback2(first, kind, second).invoke()
    }
}
