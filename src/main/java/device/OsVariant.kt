package device

/** The maker's Android skin. */
enum class OsVariant(val label: String) {
    ONE_UI("One UI"),
    MIUI("MIUI"),
    HYPEROS("HyperOS"),
    FUNTOUCH("Funtouch OS"),
    ORIGINOS("OriginOS"),
    COLOROS("ColorOS"),
    REALME_UI("realme UI"),
    OXYGENOS("OxygenOS"),
    EMUI("EMUI"),
    HARMONYOS("HarmonyOS"),
    MAGICOS("MagicOS"),
    NOTHING_OS("Nothing OS"),
    XOS("XOS"),
    HIOS("HiOS"),
    ITEL_OS("itel OS"),
    ZENUI("ZenUI"),
    MY_UX("My UX"),
    STOCK("Android"),
    UNKNOWN("Unknown"),
}
