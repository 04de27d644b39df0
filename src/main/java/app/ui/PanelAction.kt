package app.ui

import kotlinx.coroutines.CoroutineScope

/**
 * A panel whose action runs later on its host's scope (DeferredAction 0 launches it with the
 * typed text and a value); [dismiss] closes it once its work is done.
 */
interface PanelAction {
    val host: Navigator

    /** The panel's action for [text] and [value], run on the host's scope. */
    suspend fun run(text: String, value: Int)

    fun dismiss()
}

/** The coroutine body DeferredAction 0 launches: [panel]'s action for [text] and [value]; [completion] is the decompiled continuation slot. */
class PanelLaunch(
    private val panel: PanelAction,
    private val text: String,
    private val value: Int,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = panel.run(text, value)
}
