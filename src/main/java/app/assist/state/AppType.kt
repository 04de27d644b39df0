package app.assist.state

/** The chat app a screen belongs to. */
enum class AppType {
    WHATSAPP, WHATSAPP_BUSINESS, TELEGRAM, OTHER;

    /** One of the apps whose screens are read specially. */
    fun isKnownApp(): Boolean = this != OTHER
}
