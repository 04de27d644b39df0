package app.assist.state

/**
 * The chat app a screen belongs to. [isPremium]: an app whose screens are profiles and posts it
 * shares no link of, so a pasted link must parse as a social link and the card asks for one.
 */
enum class AppType(val isPremium: Boolean = false) {
    WHATSAPP, WHATSAPP_BUSINESS, TELEGRAM(true), OTHER;

    /** One of the apps whose screens are read specially. */
    fun isKnownApp(): Boolean = this != OTHER
}
