package app.calls

import app.activity3.ActivityRepository

/** What a Today row's change did: the [message] to show and, when it can be taken back, the write that [undo]es it. */
internal class PlanItemOutcome(val message: String, val undo: ((ActivityRepository) -> Any?)?)
