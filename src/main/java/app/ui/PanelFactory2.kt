package app.ui

import app.functional.Task
import kotlinx.coroutines.launch

/**
 * PanelFactory's kind 0, which nothing builds, moved here as it was: it reads a ChatterPanel
 * 'loaded' flag, an app.ui ContextManager (instance/current) and an EditEventCoroutine meaning
 * (chatter load + subscribe) that exist nowhere.
 */
internal class PanelFactory2(
    private val owner: ChatterPanel,
    private val kind: Int,
) : Task {
    override fun execute(): Any? {
        when (kind) {
            0 -> {
                // The flag is set before the launch so a second call neither re-inits nor launches
                // again.
                if (!owner.loaded) {
                    owner.loaded = true
                    ContextManager.instance.init(owner.host.context)
                    val manager = ContextManager.current()
                    // The subscribe step is skipped when the owner is not subscribed.
                    val skipSubscribe = !owner.subscribed
                    owner.host.scope.launch(block = EditEventCoroutine(owner, manager, skipSubscribe, null, 1))
                }
                return Unit
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
