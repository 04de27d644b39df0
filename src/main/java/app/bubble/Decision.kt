/*
 * Immutable result of one visibility decision, with fade flag and optional wake time.
 */
package app.bubble

data class Decision(
    val visibility: Visibility,
    val reason: BubblePolicy,
    val faded: Boolean = false,
    val wakeAt: Long? = null,
    val manualUntil: Long = 0,
)
