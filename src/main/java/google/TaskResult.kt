package google

import panels.Feedback

/** How adding a task went: [ok], else the [feedback] the user is shown. */
class TaskResult(@JvmField val ok: Boolean, @JvmField val feedback: Feedback?)
