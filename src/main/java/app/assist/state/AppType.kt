package app.assist.state

/** The chat app a screen belongs to. */
enum class AppType { WHATSAPP, WHATSAPP_BUSINESS, TELEGRAM, OTHER }
