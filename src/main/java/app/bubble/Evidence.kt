/*
 * Bar readings and strip heights, compared by equality in updateEvidence.
 */
package app.bubble

data class Evidence(
    val statusVisible: Boolean?,
    val navVisible: Boolean?,
    val legacyFlags: Int?,
    val stripHeightPx: Int,
    val stripHeightBarsVisiblePx: Int,
)
