/*
 * Decides whether the device counts as Tiramisu or later from its SDK level, using the preview
 * codename only at level 32. Loading the object first queries several extension versions on level
 * 30 and up.
 */
package app.compat

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object VersionCompat {

    init {
        val i = Build.VERSION.SDK_INT

        if (i >= 30) SdkExtensions.getExtensionVersion(30)
        if (i >= 30) SdkExtensions.getExtensionVersion(31)
        if (i >= 30) SdkExtensions.getExtensionVersion(33)

        if (i >= 30) SdkExtensions.getExtensionVersion(1_000_000)
    }

    fun isAtLeastTiramisu(): Boolean {

        val sdk = Build.VERSION.SDK_INT

        if (sdk > 32) return true
        if (sdk < 32) return false

        val codename = Build.VERSION.CODENAME
        return codename != "REL" &&
            codename.uppercase(Locale.ROOT) >= "Tiramisu".uppercase(Locale.ROOT)
    }
}
