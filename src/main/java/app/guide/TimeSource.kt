package app.guide

/** Clock that returns [System.currentTimeMillis]. */
object TimeSource : () -> Long {
    /**
     * Wall-clock time, which can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
