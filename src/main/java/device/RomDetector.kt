/*
 * Turns a DeviceFacts snapshot into an OemInfo: brand, OS skin, skin version, SDK level, low-RAM
 * flag, profile owner and a confidence level. detect lowercases the build strings with
 * Locale.ROOT, checks for an emulator, then picks a brand from an ordered rule list where the
 * first match wins. A per-brand branch then reads ROM properties from facts.props to choose the
 * variant and version. Those props exist only for keys listed in ROM_PROPERTY_KEYS, because
 * collectDeviceInfo reads exactly that list, so any new property lookup in detect needs its key
 * added there.
 */
package device

/** Detects the OEM brand and skin from a [DeviceFacts]. */
object RomDetector {

    /**
     * This list is the full set of getprop keys gathered into DeviceFacts.props. A key that detect
     * reads but that is missing here always comes back empty.
     */
    val ROM_PROPERTY_KEYS = listOf(
        // MIUI / HyperOS
        "ro.miui.ui.version.name", "ro.miui.ui.version.code",
        "ro.mi.os.version.name", "ro.mi.os.version.code",
        // Samsung
        "ro.build.version.oneui", "ro.build.version.sem",
        // vivo / iQOO
        "ro.vivo.os.name", "ro.vivo.os.version", "ro.vivo.os.build.display.id", "ro.vivo.product.version",
        // Oppo / Realme / OnePlus
        "ro.build.version.opporom", "ro.build.version.oplusrom", "ro.build.version.realmeui", "ro.oxygen.version",
        // Huawei
        "ro.build.version.emui", "hw_sc.build.platform.version",
        // Honor MagicOS
        "ro.build.version.magic", "msc.config.magic.version",
        "ro.tranos.version",
        "ro.os_version",
        // Nothing
        "ro.build.version.nothing", "ro.nothing.version",
        "ro.build.characteristics",
        // Common
        "ro.build.version.security_patch",
    )

    fun detect(facts: DeviceFacts): OemInfo {
        val manu = facts.manufacturer.lowercase(java.util.Locale.ROOT)
        val brand = facts.brand.lowercase(java.util.Locale.ROOT)
        val display = facts.fingerprint.lowercase(java.util.Locale.ROOT)
        val device = facts.device.lowercase(java.util.Locale.ROOT)
        val model = facts.model.lowercase(java.util.Locale.ROOT)
        val props = facts.props
        // A missing property reads as an empty string, so every later check works on
        // isEmpty/isNotEmpty and never on null.
        fun prop(k: String): String = (props[k] ?: "").trim()

        val miuiName = prop("ro.miui.ui.version.name")
        val miosName = prop("ro.mi.os.version.name")

        // The emulator check runs before any brand rule, so an emulator reporting a Google
        // manufacturer is classed as EMULATOR, not PIXEL. The hardware string is lowercased here
        // because it was not normalised above.
        val isEmulator = display.startsWith("google/sdk_gphone") ||
            display.startsWith("generic") ||
            display.contains("emulator") ||
            facts.hardware.lowercase(java.util.Locale.ROOT) in arrayOf("ranchu", "goldfish") ||
            model.startsWith("sdk_gphone") ||
            model.contains("android sdk")

        // Rule order matters. Samsung is checked before the Xiaomi property checks, and realme and
        // OnePlus before OPPO, so a device matching several rules takes the earliest one.
        var brandName: Brand = when {
            isEmulator -> Brand.EMULATOR
            manu == "samsung" || brand == "samsung" -> Brand.SAMSUNG
            // A non-empty MIUI or HyperOS version name marks the device as Xiaomi even when the
            // manufacturer and brand say otherwise, unless an earlier rule already matched.
            manu == "xiaomi" || brand in listOf("xiaomi", "redmi", "poco", "blackshark") || miosName.isNotEmpty() || miuiName.isNotEmpty() -> Brand.XIAOMI
            manu == "vivo" || brand in listOf("vivo", "iqoo") -> Brand.VIVO
            manu == "realme" || brand == "realme" -> Brand.REALME
            manu == "oneplus" || brand == "oneplus" -> Brand.ONEPLUS
            manu == "oppo" || brand == "oppo" -> Brand.OPPO
            manu == "honor" || brand == "honor" -> Brand.HONOR
            manu == "huawei" || brand == "huawei" -> Brand.HUAWEI
            manu.startsWith("motorola") || brand == "motorola" || (manu == "lenovo" && brand == "motorola") -> Brand.MOTOROLA
            manu.contains("hmd") || brand == "nokia" || manu == "nokia" -> Brand.NOKIA
            manu == "google" || brand == "google" -> Brand.PIXEL
            manu == "nothing" || brand in listOf("nothing", "cmf") -> Brand.NOTHING
            manu in listOf("infinix", "tecno", "itel", "transsion holdings") || brand in listOf("infinix", "tecno", "itel") -> Brand.TRANSSION
            manu == "lava" || brand == "lava" -> Brand.LAVA
            manu == "micromax" || brand == "micromax" -> Brand.MICROMAX
            manu == "asus" || brand == "asus" -> Brand.ASUS
            manu == "sony" || brand == "sony" -> Brand.SONY
            else -> Brand.OTHER
        }

        var variant: OsVariant = OsVariant.UNKNOWN
        var ver = ""
        // A recognised brand starts at MEDIUM confidence. It is raised to HIGH only when a branch
        // below finds a version property.
        var confidence: Confidence = if (brandName == Brand.OTHER) Confidence.LOW else Confidence.MEDIUM

        when (brandName) {
            Brand.XIAOMI -> run {
                // The HyperOS name takes precedence over the MIUI one. For example, "OS1.0"
                // becomes version "1.0".
                if (miosName.isNotEmpty()) {
                    variant = OsVariant.HYPEROS
                    ver = miosName.removePrefix("OS")
                    confidence = Confidence.HIGH
                } else if (miuiName.isNotEmpty()) {
                    variant = OsVariant.MIUI
                    // A leading "V" is removed, then an all-digit value of three or more
                    // characters loses its last digit. "V140" gives "14", while "V12.5" stays
                    // "12.5".
                    ver = miuiName.removePrefix("V").let { v ->
                        if (v.length >= 3 && v.all { it.isDigit() }) v.take(v.length - 1) else v
                    }
                    confidence = Confidence.HIGH
                } else variant = OsVariant.MIUI
            }
            Brand.SAMSUNG -> run {
                // The One UI property is an integer that packs the major, minor and patch parts as
                // two-digit groups. 40101 gives "4.1.1", and 50100 gives "5.1" because a zero
                // patch is dropped. Missing, non-numeric or non-positive values keep ONE_UI with
                // no version.
                val n = prop("ro.build.version.oneui").toIntOrNull()
                if (n != null && n > 0) {
                    variant = OsVariant.ONE_UI
                    ver = "${n / 10000}.${(n / 100) % 100}.${n % 100}".let { if (n % 100 == 0) "${n / 10000}.${(n / 100) % 100}" else it }
                    confidence = Confidence.HIGH
                } else variant = OsVariant.ONE_UI
            }
            Brand.VIVO -> run {
                val osn = prop("ro.vivo.os.name").lowercase(java.util.Locale.ROOT)
                val osv = prop("ro.vivo.os.version")
                when {
                    // OriginOS is checked first. FuntouchOS is chosen either by name or whenever
                    // any vivo OS version is present.
                    osn.contains("origin") -> { variant = OsVariant.ORIGINOS; ver = osv; confidence = Confidence.HIGH }
                    osn.contains("funtouch") || osv.isNotEmpty() -> { variant = OsVariant.FUNTOUCH; ver = osv; confidence = Confidence.HIGH }
                    else -> variant = OsVariant.FUNTOUCH
                }
            }
            Brand.OPPO -> run {
                // The oplusrom property is preferred, with the older opporom key as a fallback.
                // The variant is always COLOROS, and only the confidence depends on finding a
                // version.
                val v = prop("ro.build.version.oplusrom").ifEmpty { prop("ro.build.version.opporom") }
                variant = OsVariant.COLOROS
                if (v.isNotEmpty()) { ver = v.removePrefix("V"); confidence = Confidence.HIGH }
            }
            Brand.REALME -> run {
                val v = prop("ro.build.version.realmeui")
                variant = OsVariant.REALME_UI
                if (v.isNotEmpty()) { ver = v.removePrefix("V"); confidence = Confidence.HIGH }
            }
            Brand.ONEPLUS -> run {
                // The OxygenOS property is preferred, with oplusrom as a fallback, so newer
                // OnePlus builds still yield a version.
                val v = prop("ro.oxygen.version").ifEmpty { prop("ro.build.version.oplusrom") }
                variant = OsVariant.OXYGENOS
                if (v.isNotEmpty()) { ver = v.removePrefix("V"); confidence = Confidence.HIGH }
            }
            Brand.HUAWEI -> run {
                val hm = prop("hw_sc.build.platform.version")
                val emui = prop("ro.build.version.emui")
                when {
                    // A HarmonyOS platform version wins over EMUI. An EMUI value such as
                    // "EmotionUI_12.0.0" becomes "12.0.0".
                    hm.isNotEmpty() -> { variant = OsVariant.HARMONYOS; ver = hm; confidence = Confidence.HIGH }
                    emui.isNotEmpty() -> { variant = OsVariant.EMUI; ver = emui.removePrefix("EmotionUI_"); confidence = Confidence.HIGH }
                    else -> variant = OsVariant.EMUI
                }
            }
            Brand.HONOR -> run {
                val v = prop("ro.build.version.magic").ifEmpty { prop("msc.config.magic.version") }
                val emui = prop("ro.build.version.emui")
                when {
                    // A MagicOS version wins over EMUI. Either prefix is removed, so "MagicOS_7.0"
                    // becomes "7.0".
                    v.isNotEmpty() -> { variant = OsVariant.MAGICOS; ver = v.removePrefix("MagicOS_").removePrefix("MagicUI_"); confidence = Confidence.HIGH }
                    emui.isNotEmpty() -> { variant = OsVariant.EMUI; ver = emui.removePrefix("EmotionUI_"); confidence = Confidence.HIGH }
                    else -> variant = OsVariant.MAGICOS
                }
            }
            Brand.NOTHING -> variant = OsVariant.NOTHING_OS
            Brand.ASUS -> variant = OsVariant.ZENUI
            Brand.MOTOROLA -> variant = OsVariant.MY_UX
            Brand.NOKIA, Brand.LAVA, Brand.MICROMAX, Brand.SONY, Brand.PIXEL -> variant = OsVariant.STOCK
            // Infinix and itel get their own variants. Tecno and any other Transsion match fall
            // back to HIOS.
            Brand.TRANSSION -> {
                variant = when {
                    brand == "infinix" || manu == "infinix" -> OsVariant.XOS
                    brand == "itel" || manu == "itel" -> OsVariant.ITEL_OS
                    else -> OsVariant.HIOS
                }
            }
            else -> Unit
        }
        if (brandName == Brand.OTHER && device.isNotEmpty()) confidence = Confidence.LOW

        // A device counts as low-RAM if the platform flag is set or total memory is between 1 and
        // 2300 MB. A total of 0, which means memory could not be read, does not count on its own.
        val isLowRam = facts.lowRam || (1..2300).contains(facts.totalRamMb)
        val owner = run {
            val uid = facts.userId
            // The user id from DeviceFacts is matched in order: 0 or below is the main owner,
            // specific ids map to named Samsung and Xiaomi spaces, and any other id is a generic
            // secondary profile.
            when {
                uid <= 0 -> SpaceOwner.OWNER
                uid == 95 -> SpaceOwner.SAMSUNG_DUAL_MESSENGER
                uid in 150..160 -> SpaceOwner.SAMSUNG_SECURE_FOLDER
                uid == 999 -> SpaceOwner.XIAOMI_DUAL_APPS
                else -> SpaceOwner.OTHER_PROFILE
            }
        }
        // The version string stays empty whenever no matching property was found, even if a
        // variant was chosen.
        return OemInfo(brandName, variant, ver, facts.sdkInt, isLowRam, owner, confidence)
    }
}
