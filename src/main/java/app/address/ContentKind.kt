package app.address

/** What kind of screen a capture came from, as the capture note names it after the app ("WhatsApp chat screen"). */
enum class ContentKind(val label: String) {
    CHAT("chat"),
    EMAIL("email"),
    LISTING("listing"),
    PROFILE("profile"),
    CALL_LOG("call log"),
    WEB("web page"),
    OTHER(""),
}
