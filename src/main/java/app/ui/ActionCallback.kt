/*
 * A function over the repository that assigns the payload's id as user of the target's id.
 */
package app.ui

import app.activity3.ActivityRow as ActivityKind
import app.activity3.ActivityRepository
import app.capture.model.IdNameRecord as ShortcutSpec

class ActionCallback(
    private val target: ActivityKind,
    private val payload: ShortcutSpec,
    private val kind: Int,
) : Function1<ActivityRepository, Any> {
    override fun invoke(it: ActivityRepository): Any {
        // Both branches make the same call; kind 0 returns true and any other kind returns Unit.
        when (kind) {
            0 -> { it.assignUser(target.id, payload.id); return true }
            else -> { it.assignUser(target.id, payload.id); return Unit }
        }
    }
}
