package app.action

import o5.a_2

/**
 * The owner CallbackAction acts on: [pending] is the task its kind 0 runs when one is set,
 * [current] the item on show, which its kind 1 clears before the owner redraws itself ([refresh]).
 */
abstract class Guard {
    @JvmField var pending: a_2? = null
    @JvmField var current: Any? = null

    abstract fun refresh()
}
