/*
 * A deferred callable that hands a resolved shortcut to ActionDispatcher, together with Home's
 * page host, when invoked.
 */
package app.ui

import app.util.ActionDispatcher
import app.shortcut2.ResolvedShortcut

/** Runs a resolved shortcut's action through Home's page host. */
internal class HostActionTask(
    private val owner: HomeScreen,
    private val action: ResolvedShortcut,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> ActionDispatcher.handleAction(owner.host, action)
            else -> ActionDispatcher.handleAction(owner.host, action)
        }
    }
}
