package app.hooks

import app.ui.AssistantRegistry
import app.ui3.IconKind
import app.util.AppContextHolder
import outbox.AppContainer
import outbox.ItemStatus

/**
 * The hooks OverlayBootstrap.initialize sets: 4, 5, 8 the assistant setup row's icon, title and
 * subtitle; 6 the outbox's pending count; 7 the outbox entry that finished last.
 */
class HookFactory(val kind: Int) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            6 -> return AppContainer.outboxQueue.pendingCount()
            7 -> return AppContainer.outboxQueue.all()
                .filter { it.status == ItemStatus.DONE || it.status == ItemStatus.ATTENTION }
                .maxByOrNull { it.completedAt }
            5 -> return "Assistant"
        }
        val context = AppContextHolder.context ?: return null
        val set = AssistantRegistry.provider.isDefaultAssistant(context)
        return when (kind) {
            4 -> if (set) IconKind.Check else IconKind.Info
            else -> if (set) "Set up" else if (AssistantRegistry.provider.isAvailable(context)) "Not set up" else "Not available"
        }
    }
}
