package app.ui

/**
 * One "add another screen" capture request of a scroll capture: [a] is the number of the screen
 * to capture next (the overlay reads "Screen 2: scroll to the next part, then tap Capture").
 */
class ScreenRequest(@JvmField val a: Int)
