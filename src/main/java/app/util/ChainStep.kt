package app.util

/**
 * The tag of one level in a registered encoder chain: 1 for the innermost map, counting up
 * outwards.
 */
class ChainStep(val tag: Int)
