package app.ui

/** Something that is handed the screen host to act on (ShareHandlerInvoker runs it as a Task). */
fun interface ReceiverHandler {
    fun handle(host: Navigator)
}
