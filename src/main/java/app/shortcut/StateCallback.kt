/*
 * Routes one state change by kind to the list screen: kinds 0 to 2 store a value and notify
 * listeners with the workspace version; the default adds a read outcome as a slot, then renders.
 */
package app.shortcut

import app.menu2.ReadOutcome
import app.settings2.CaptureHub
import app.util.launchInScope

class StateCallback(
    private val target: ShortcutListScreen,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        when (kind) {
            // Notifies only when the version string changed.
            0 -> { val v = p as String; if (v != target.cachedVersion) { target.cachedVersion = v; target.notifyListeners(CaptureHub.version()) } }
            1 -> { val a = p as Boolean; target.pendingState = a; target.notifyListeners(CaptureHub.version()) }
            2 -> { val b = p as Boolean; target.selectedPreset = b; target.notifyListeners(CaptureHub.version()) }
            else -> { val d = p as ReadOutcome; target.session.workspace.launchInScope { target.applyEdit { addSlot(d) }; target.render() } }
        }
    }
}
