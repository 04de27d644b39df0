/*
 * Maps a package name to a display label for a few known apps; any other package gets "".
 */
package com.synoria.capture.assist

object AppLabels {
    fun of(pkg: String): String = when {
        // Must come before the com.whatsapp prefix check, which would also match this package.
        pkg.startsWith("com.whatsapp.w4b") -> "WhatsApp Business"
        pkg.startsWith("com.whatsapp") -> "WhatsApp"
        pkg == "com.google.android.gm" -> "Gmail"
        pkg == "com.android.chrome" || pkg.startsWith("com.chrome.") -> "Chrome"
        pkg == "com.linkedin.android" -> "LinkedIn"
        pkg == "org.telegram.messenger" -> "Telegram"
        else -> ""
    }
}
