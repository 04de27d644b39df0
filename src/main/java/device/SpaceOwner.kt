package device

/** Which user space the app runs in: the phone's owner or a clone / work / secure space; [label] names it. */
enum class SpaceOwner(@JvmField val label: String) {
    OWNER("Main space"),
    SAMSUNG_DUAL_MESSENGER("Samsung Dual Messenger"),
    SAMSUNG_SECURE_FOLDER("Samsung Secure Folder"),
    XIAOMI_DUAL_APPS("Xiaomi Dual apps"),
    OTHER_PROFILE("Work profile or another user"),
}
