package device

/** The phone's maker family, as RomDetector reads it from the build properties. */
enum class Brand(val label: String) {
    SAMSUNG("Samsung"),
    XIAOMI("Xiaomi"),
    VIVO("vivo"),
    REALME("realme"),
    ONEPLUS("OnePlus"),
    OPPO("OPPO"),
    HONOR("HONOR"),
    HUAWEI("HUAWEI"),
    MOTOROLA("Motorola"),
    NOKIA("Nokia"),
    PIXEL("Google Pixel"),
    NOTHING("Nothing"),
    TRANSSION("Infinix / Tecno / itel"),
    LAVA("Lava"),
    MICROMAX("Micromax"),
    ASUS("ASUS"),
    SONY("Sony"),
    EMULATOR("Emulator"),
    OTHER("Android phone"),
    ;

    /** The name shown to the user. */
    val displayName: String get() = label
}
