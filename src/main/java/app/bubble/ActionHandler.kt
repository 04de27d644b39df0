package app.bubble

/** Runs an action picked on the bubble's options sheet. */
fun interface ActionHandler {
    fun onAction(action: HideDuration)

    /** [onAction] called as a function, as the hide sheet's row taps do. */
    operator fun invoke(action: HideDuration) = onAction(action)
}

/** The hide sheet's pick callback (BubbleController.hideSheet's onPick) under its other name. */
typealias HideDurationListener = ActionHandler
