package app.util

/** The call recording or request waiting to be handled, or null; one at a time. */
object PendingCallHolder {
    @Volatile @JvmStatic var pending: Any? = null
}
