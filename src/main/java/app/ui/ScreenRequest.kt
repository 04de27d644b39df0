package app.ui

/**
 * One "add another screen" capture request of a scroll capture: [a] is the number of the screen
 * to capture next (the overlay reads "Screen 2: scroll to the next part, then tap Capture").
 */
class ScreenRequest(@JvmField val a: Int) {
    /** Until when (epoch milliseconds) a screen for this request is taken, and the request's id (ActionLambda3 kind 21). */
    @JvmField var b: Long = Long.MAX_VALUE
    @JvmField var c: String = a.toString()
}
