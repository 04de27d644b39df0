package app.attachment

/** What a shared link points at. */
enum class ContactType { TEL, MAILTO, WHATSAPP, LINKEDIN, INSTAGRAM, WEB }
