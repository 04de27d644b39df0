/*
 * Task whose execute does one of two jobs for a ChatterPanel, chosen by kind. Kind 0 starts
 * loading at most once: the loaded flag blocks a repeat, then the context manager is set up and an
 * EditEventCoroutine is launched in the host scope. Kind 0 returns Unit, while other kinds return
 * a new vertical LinearLayout.
 */
package app.ui

import app.functional.Task
import kotlinx.coroutines.launch

internal class PanelFactory(
    private val owner: ChatterPanel,
    private val kind: Int,
) : Task {
    override fun execute(): Any? {
        when (kind) {
            0 -> {
                if (!owner.loaded) {
                    // The flag is set before any setup, so a second call returns without starting
                    // another load.
                    owner.loaded = true
                    ContextManager.instance.init(owner.host.context)
                    val manager = ContextManager.current()
                    val skipSubscribe = !owner.subscribed
                    owner.host.scope.launch(block = EditEventCoroutine(owner, manager, skipSubscribe, null, 1))
                }
                return Unit
            }
            else -> {
                val context = owner.host.context
                val layout = android.widget.LinearLayout(context)
                layout.orientation = android.widget.LinearLayout.VERTICAL
                val left = ViewFactory.dpToPx(owner.host.context, 16)
                val top = ViewFactory.dpToPx(owner.host.context, 12)
                val right = ViewFactory.dpToPx(owner.host.context, 16)
                // Padding is 16 dp on the sides, 12 dp on top and 24 dp at the bottom, each
                // converted to pixels.
                layout.setPadding(left, top, right, ViewFactory.dpToPx(owner.host.context, 24))
                return layout
            }
        }
    }
}
