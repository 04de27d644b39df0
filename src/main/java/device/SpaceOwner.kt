package device

/** Which user space the app runs in: the phone's owner or a clone / work / secure space. */
enum class SpaceOwner {
    OWNER,
    SAMSUNG_DUAL_MESSENGER,
    SAMSUNG_SECURE_FOLDER,
    XIAOMI_DUAL_APPS,
    OTHER_PROFILE,
}
