package app.media

/** Where an attachment was picked from; stored by its constant name. */
enum class PickKind { PICKED, SHARE, FOLDER, WHATSAPP, WHATSAPP_BUSINESS, DOWNLOADS }
