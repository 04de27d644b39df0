package app.bubble

/** Told when one of the bubble's sensors changed. */
fun interface SignalListener {
    operator fun invoke()
}
