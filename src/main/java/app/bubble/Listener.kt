package app.bubble

/** A callback of the bubble's sheets; [fire] runs it. */
interface Listener : Runnable {
    fun fire() = run()
}
