/*
 * Carries one parsed chat line for scoreLinePair and diffTextLines: core text, deleted and
 * forwarded flags, optional time and alignment weight.
 */
package app.media

class TextLine(
    raw: String,
    core: String,
    isDeleted: Boolean,
    isForwarded: Boolean,
    time: String?,
    weight: Double,
) {
    val isDeleted: Boolean = isDeleted
    val isForwarded: Boolean = isForwarded
    val time: String? = time
    val core: String = core
    val weight: Double = weight
}
