package app.health

import device.HealthGuide

/**
 * One repair offered for a health row: a plain-language label plus the route it takes.
 */
data class HealthFix(
    /** Plain-language button label. */
    val label: String,

    /** The route the row tap takes. */
    val kind: ActionType,

    /** The guide section the action opens, or null when it opens none. */
    val guide: HealthGuide?,
)
