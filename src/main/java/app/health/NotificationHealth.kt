package app.health

/** Notification permission health. */
data class NotificationHealth(
    val appAllowed: Boolean?,
    val blockedChannels: List<String>,
)
