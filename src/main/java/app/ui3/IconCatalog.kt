package app.ui3

import com.synoria.capture.R

/** Icon and hue of the record kinds that lists show with a small icon tile, by key. */
object IconCatalog {
    class IconSpec(@JvmField val iconRes: Int, @JvmField val hue: AccentColor)

    private val specs = mapOf(
        "activity" to IconSpec(R.drawable.ic_clock, AccentColor.Orange),
        "meeting" to IconSpec(R.drawable.ic_calendar, AccentColor.Red),
    )

    /** The spec for [key], or null for a null or unknown key. */
    @JvmStatic fun find(key: String?): IconSpec? = specs[key]
}
