package app.ui

/** Takes the value picked for a field ("me" for the signed-in user, or a picked record's key). */
fun interface ValueReceiver {
    fun accept(value: String)
}
