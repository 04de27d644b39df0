package app.assist.state

/** What kind of screen the contact facts were read from. */
enum class ContactKind {
    GENERIC,
    SOCIAL_PROFILE,
    SOCIAL_POST,
    WA_CHAT_NUMBER,
    WA_CHAT_SAVED,
    WA_GROUP_CHAT,
    WA_CHAT_LIST,
    WA_CONTACT_INFO,
    WA_BUSINESS_PROFILE,
    WA_GROUP_INFO,
    WA_OTHER,
    ADD_SCREEN,
}
