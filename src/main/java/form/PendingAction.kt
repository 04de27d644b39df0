package form

/** An action kept until the form's lifecycle lets it run. */
fun interface PendingAction {
    fun run()
}
