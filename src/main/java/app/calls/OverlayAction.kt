package app.calls

import com.synoria.capture.service.OverlayService

/**
 * One-argument actions handed to the overlay service, picked by [kind]. Kind 0 opens the capture
 * form on the text [first] as a record of type [second] (from a phone call); kind 4 opens it on
 * the text [first] with [second] as its source.
 */
class OverlayAction(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> { (o as OverlayService).showShared(first as String, null, "Phone call", second as String); Unit }
        4 -> { (o as OverlayService).showShared(first as String, null, second as String?); Unit }
        // The shortcut editor's icon cell: the shortcut [o] with the icon [first].
        9 -> (o as app.shortcut2.Shortcut).copy(icon = first as String)
        else -> throw IllegalArgumentException("OverlayAction kind $kind")
    }
}
