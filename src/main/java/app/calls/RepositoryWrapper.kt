package app.calls

import app.bubble.BubbleOptions

/** A change of the bubble options to [value]; kind 5 sets the opacity in percent. */
class RepositoryWrapper(val value: Int, val kind: Int) : (BubbleOptions) -> BubbleOptions {
    override fun invoke(options: BubbleOptions): BubbleOptions = options.copy(opacityPct = value)
}
