package app.shortcut

import app.menu2.MenuSnapshot
import app.menu2.ReadOutcome
import kotlinx.coroutines.CoroutineScope

/**
 * What StateCallback drives: a shortcut list that follows the menu snapshot. It keeps the snapshot
 * version it last showed and two flags its render reads, tells its listeners of a new snapshot,
 * and applies read outcomes as slots in its session's scope. No screen of this version
 * implements it yet.
 */
interface ShortcutListScreen {
    var cachedVersion: String?
    var pendingState: Boolean
    var selectedPreset: Boolean
    val session: Session

    fun notifyListeners(snapshot: MenuSnapshot?)

    fun applyEdit(edit: Slots.() -> Unit)

    fun render()

    /** The scope ([workspace]) the list's edits run in. */
    interface Session {
        val workspace: CoroutineScope
    }

    /** The list's slots, one added per read outcome. */
    interface Slots {
        fun addSlot(outcome: ReadOutcome)
    }
}
