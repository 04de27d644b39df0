package app.util

import app.startup2.IconResources
import app.ui3.AccentColor
import com.synoria.capture.R

/**
 * Utility for resolving icon names and resource IDs.
 */
object IconResolver {
    /**
     * Looks up an icon resource ID by its name (without the "ic_" prefix).
     * Returns R.drawable.ic_gear as fallback if not found.
     */
    @JvmStatic fun iconResourceByName(name: String): Int = runCatching {
        // Reads a static int field by reflection; a missing field gives R.drawable.ic_gear.
        IconResources::class.java.getField("ic_$name").getInt(null)
    }.getOrDefault(R.drawable.ic_gear)
    
    /**
     * Looks up the hue enum by name. Returns Gray as fallback if not found.
     */
    @JvmStatic fun hueByName(name: String): AccentColor = runCatching { 
        // valueOf is case-sensitive, so any name not matching exactly gives Gray.
        AccentColor.valueOf(name) 
    }.getOrDefault(AccentColor.Gray)

    /** The accent for a colour name (Gray when unknown). */
    @JvmStatic fun accent(name: String): AccentColor = hueByName(name)
}
