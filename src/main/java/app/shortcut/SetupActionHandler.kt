/*
 * Launches a RefreshAction for the owner in the owner's host scope, with code 1 when kind is 0 and
 * code 2 for any other kind.
 */
package app.shortcut

import app.menu2.ResultSink
import app.util.IconViews

class SetupActionHandler(
    val owner: SetupView,
    val kind: Int
) : (ResultSink) -> Unit {
    override fun invoke(sink: ResultSink) {
        when (kind) {
            0 -> IconViews.launchInScope(owner.host.getScope(), RefreshAction(owner, 1))
            else -> IconViews.launchInScope(owner.host.getScope(), RefreshAction(owner, 2))
        }
    }
}
