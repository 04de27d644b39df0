package common

/** A record picked to take the next note, and when it was picked. */
object PendingTarget {
    var target: Any? = null
        set(value) {
            field = value
            savedAt = System.currentTimeMillis()
        }
    var savedAt = 0L
}
