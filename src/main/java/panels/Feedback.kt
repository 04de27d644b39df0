package panels

import google.TaskErrorKind

/**
 * A Google Tasks problem as the user is told it: what it needs ([kind]), the set-up step it points
 * to (a FailureKind step) and the [message].
 */
class Feedback(@JvmField val kind: TaskErrorKind, @JvmField val step: Int, @JvmField val message: String)
