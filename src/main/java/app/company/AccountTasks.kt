package app.company

/** Hooks to the active account session, set when it is bound: load its saved state, or forget it. */
object AccountTasks {
    @Volatile var loadTask: () -> Unit = {}
    @Volatile var clearTask: () -> Unit = {}
}
