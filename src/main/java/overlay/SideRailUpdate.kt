package overlay

import app.odoo.sync.ContextSettings
import app.odoo.sync.RailSide

/**
 * Settings update for a dropped side rail. Only the rail side and its position change; everything
 * else is kept by [copy].
 */
class SideRailUpdate(val side: RailSide, val fraction: Float) :
    (ContextSettings) -> ContextSettings {
    /**
     * Only the rail side and its 0..1 position change; every other setting carries over.
     */
    override fun invoke(it: ContextSettings): ContextSettings =
        it.copy(railSide = side, railY = fraction)
}
