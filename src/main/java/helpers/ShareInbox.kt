package helpers

/** The content last shared to the app and when it arrived. */
object ShareInbox {
    @Volatile
    var pending: Any? = null

    @Volatile
    var receivedAt = 0L
}
