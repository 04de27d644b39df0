package model

/** What happens to a form that holds a pending action: READY runs it, PAUSED keeps it, CANCELLED and CLOSED drop it. */
enum class LifecycleEvent { READY, CANCELLED, PAUSED, CLOSED }
