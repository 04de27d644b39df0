package app.bubble

/**
 * The controller's small callbacks; [kind] picks one: 0 a sensor changed (refresh), 1 the Undo of
 * the "rail hidden" notice (show again), 2 the options sheet closed.
 */
class DispatchRunnable(private val controller: BubbleController, private val kind: Int) : Listener, SignalListener {
    override fun run() {
        when (kind) {
            0 -> controller.refresh()
            1 -> controller.showAgain()
            else -> {
                controller.undoSnackbar = null
                controller.refresh()
            }
        }
    }

    override fun invoke() = run()
}
