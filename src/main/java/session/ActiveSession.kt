package session

import items.SessionItem

/** The capture session in progress: whether it is active and the items captured so far. */
class ActiveSession(private val active: Boolean, private val items: List<SessionItem>) {

    class State(val active: Boolean)

    fun state(): State = State(active)

    fun items(): List<SessionItem> = items

    companion object {
        @Volatile
        var current: ActiveSession? = null
    }
}
