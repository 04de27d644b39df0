package overlay

/** Takes the boxed outcome of a background step (ActionRunnable 4 and 5 hand it a failure). */
fun interface ResultCallback {
    fun deliver(result: Any)
}
