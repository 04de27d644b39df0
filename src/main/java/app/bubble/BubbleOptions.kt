/*
 * Holds the bubble's behavior and appearance choices with their defaults. coerced() pulls
 * out-of-range values back into range; for example, idleSeconds 45 becomes 30 and opacity 20
 * becomes 40.
 */
package app.bubble

/** Bubble settings: behavior and appearance. */
data class BubbleOptions(
    val autoHide: Boolean = true,
    val hideFullscreen: Boolean = true,
    val hideLandscape: Boolean = true,
    val hideWhileMedia: Boolean = false,
    val duringCall: BarsMode = BarsMode.KEEP,
    val edge: TabStyle = TabStyle.SLIM_TAB,
    val idleFade: Boolean = true,
    val idleSeconds: Int = 4,
    val showOnlyOnRequest: Boolean = false,
    val size: BubbleSize = BubbleSize.M,
    val opacityPct: Int = 100,
    val hand: BubbleHand = BubbleHand.RIGHT,
    val dragToHide: Boolean = true,
    val hiddenIndefinitely: Boolean = false,
) {
    /** Copy with [idleSeconds] clamped to 2..30 and [opacityPct] to 40..100. */
    fun coerced(): BubbleOptions = copy(
        idleSeconds = idleSeconds.coerceIn(2, 30),
        opacityPct = opacityPct.coerceIn(40, 100),
    )
    /**
     * Offered steps: every value already lies inside the coerced() ranges, so picking one is never
     * altered by clamping.
     */
    companion object { val OPACITY_LEVELS = listOf(100, 80, 60); val IDLE_SECONDS_STEPS = listOf(2, 4, 8, 15) }}
