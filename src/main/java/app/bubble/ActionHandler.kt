package app.bubble

/** Runs an action picked on the bubble's options sheet. */
fun interface ActionHandler {
    fun onAction(action: HideDuration)
}
