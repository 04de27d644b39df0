package app.undo

import app.widgets.Toaster
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The undo bar of a screen: [screen] is reloaded after an undo, [toast] shows its outcome. */
class UndoController(val screen: UndoScreen, val toast: Toaster)

/** A screen that can undo: [owner] runs its work, [reload] reads its rows again. */
class UndoScreen(val owner: ScopeOwner, val reload: () -> Unit)

/** What runs a screen's coroutines. */
class ScopeOwner(val scope: CoroutineScope)

/**
 * The undo bar's work after an undo: [kind] 0 reloads the screen's rows. [completion] is the
 * compiled form's continuation slot; callers pass null.
 */
class UndoRefresh(
    private val controller: UndoController,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = when (kind) {
        0 -> controller.screen.reload()
        else -> throw IllegalArgumentException("kind $kind")
    }
}
