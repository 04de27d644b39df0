package app.calls

import com.synoria.capture.service.OverlayService

/**
 * One-argument actions handed to the overlay service, picked by [kind]. Kind 0 opens the capture
 * form on the text [first] as a record of type [second] (from a phone call); kinds 3 and 4 open it
 * on the text [first] with [second] as its source. Kind 7 renames the workspace [first] (its id) to
 * [second] in the stored workspace state.
 */
class OverlayAction(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : (Any?) -> Any?, Runnable {
    /** The capture panel [panel] posted as a Runnable (ActionRunnable2 18, kind 3: nothing was captured yet). */
    constructor(panel: app.ui.CaptureFormPanel, kind: Int) : this(kind, panel, null)

    /** Kind 3 posted: the screen is read again for the panel [first]. */
    override fun run() {
        (first as app.ui.CaptureFormPanel).service.captureFull(null)
    }

    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> { (o as OverlayService).showShared(first as String, null, "Phone call", second as String); Unit }
        3, 4 -> { (o as OverlayService).showShared(first as String, null, second as String?); Unit }
        7 -> (o as app.shortcut2.WorkspaceState).let { s -> s.find(first as String)?.let { s.withActive(it.copy(name = second as String)) } ?: s }
        // The shortcut editor's icon cell: the shortcut [o] with the icon [first].
        9 -> (o as app.shortcut2.Shortcut).copy(icon = first as String)
        else -> throw IllegalArgumentException("OverlayAction kind $kind")
    }
}
