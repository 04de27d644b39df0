package dedupe

/** The duplicate check shown over a form: the state of its [capture]. */
class DuplicatePrompt(val capture: State) {

    /** What the check found and what the user picked; render() shows it again. */
    interface State {
        var dismissed: Boolean
        var resolved: Boolean
        var pending: Any?
        var candidates: List<Any?>
        var chosen: Any?
        var base: Any?
        val form: Form
        fun render()
    }

    /** The form the check runs for: isEdited() once the user typed in it; its screen (a form.FormScreen). */
    interface Form {
        val screen: Any
        fun isEdited(): Boolean
    }
}
