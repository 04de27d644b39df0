package device

import app.text2.StringUtils

data class OemInfo(
    @JvmField
    val family: Brand,
    val skin: OsVariant,
    val skinVersion: String,
    @JvmField
    val androidApi: Int,
    val lowRam: Boolean,
    @JvmField
    val userKind: SpaceOwner,
    val confidence: Confidence,
) {
    /** Short single-line summary. */
    fun describe(): String {
        val sb = StringBuilder().append(family.label)
        // The skin and its version are appended only for a skin other than UNKNOWN or STOCK. A
        // blank version is skipped.
        if (skin != OsVariant.UNKNOWN && skin != OsVariant.STOCK) {
            sb.append(' ').append(skin.label)
            if (!StringUtils.isBlank(skinVersion)) sb.append(' ').append(skinVersion)
        }
        // The Android version name is always appended after " - ".
        sb.append(" - ").append(DeviceUtils.androidVersionName(androidApi))
        return sb.toString()
    }

    /** A low-memory phone ([lowRam]), as the health rows name it. */
    val lowMemory: Boolean get() = lowRam

    /** True when [family] is one of the listed OEM brands. */
    val isAggressiveOem: Boolean
        get() = family in arrayOf(
            Brand.XIAOMI,
            Brand.VIVO,
            Brand.OPPO,
            Brand.REALME,
            Brand.ONEPLUS,
            Brand.HUAWEI,
            Brand.HONOR,
            Brand.TRANSSION,
            Brand.ASUS, Brand.SAMSUNG,
        )
}
