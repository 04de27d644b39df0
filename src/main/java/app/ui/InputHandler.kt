package app.ui

class InputHandler(private val owner: ActivityListBuilder, private val kind: Int) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        when (kind) {
            0 -> {
                // Here o is a filter ordinal (the plan's segmented control); an out-of-range index
                // throws. The plan is then redrawn with the chosen list.
                val index = o as Int
                owner.listener = ActivityFilter.values()[index]
                owner.environment.poller?.run()
                return Unit
            }
            // In every other kind, o is a message string. Loading is cleared before the message is
            // shown.
            1 -> { val message = o as String
            owner.busy = false
            owner.environment.feedback.showToast(message) }
            2 -> { val message = o as String
            owner.busy = false
            owner.environment.feedback.showToast(message) }
            else -> { val message = o as String
            owner.busy = false
            owner.environment.feedback.showToast(message) }
        }
        return Unit
    }
}
