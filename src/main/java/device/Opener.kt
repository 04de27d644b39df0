package device

/** PermissionGuide's names for the two IntentTargets. */
object Opener {
    @JvmField
    val SETTINGS = IntentTarget.GENERIC

    @JvmField
    val VENDOR = IntentTarget.VENDOR
}
