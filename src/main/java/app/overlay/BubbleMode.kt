package app.overlay

/** The two shapes of the shown bubble: the round bubble or the slim edge tab. */
enum class BubbleMode { BUBBLE, EDGE_TAB }
