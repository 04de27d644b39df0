/*
 * Wraps an inner function so it applies to one part of a value chosen by mode: 0 and 1 rebuild
 * SettingsData with a new bubble or apps, 2 to 5 call inner with a cast argument and return Unit,
 * and any other mode replaces the active workspace of a WorkspaceState.
 */
package app.form

import app.bubble.BubbleOptions
import app.menu.LauncherConfig
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState

internal class SettingsTransform(
    val mode: Int,
    val inner: Function1<Any?, Any?>,
) : Function1<Any?, Any?> {

    override fun invoke(p: Any?): Any? = when (mode) {
        0 -> {
            val d = p as SettingsData
            d.copy(bubble = inner(d.bubble) as BubbleOptions)
        }
        1 -> {
            val d = p as SettingsData
            d.copy(apps = inner(d.apps) as LauncherConfig)
        }
        2 -> {
            inner(p as Int)
            Unit
        }
        3 -> {
            inner(p as String)
            Unit
        }
        4 -> {
            inner(p as Boolean)
            Unit
        }
        5 -> {
            inner(p as Boolean)
            Unit
        }
        else -> {
            val ws = p as WorkspaceState
            val ws2 = ws.getActiveWorkspace()
            if (ws2 != null) {
                val ws3 = inner(ws2) as Workspace
                // The replaced workspace keeps its old id whatever inner returns, and roleAsked is
                // reset to false.
                ws.withActive(ws3.copy(id = ws2.id)).copy(roleAsked = false)
            } else {
                p  // no active workspace: return p unchanged
            }
        }
    }
}
