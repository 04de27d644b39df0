package app.ui

import app.bubble.BubbleOptions

/** A choice row's picked index applied to the rail's options; [kind] 0 is its opacity. */
class SelectionUpdate(private val selected: Set<*>, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(state: Any?): Any? =
        (state as BubbleOptions).copy(opacityPct = BubbleOptions.OPACITY_LEVELS[selected.first() as Int])
}
