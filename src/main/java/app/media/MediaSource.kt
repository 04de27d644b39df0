package app.media

/** Where attachable media come from; stored by its constant name. */
enum class MediaSource { FOLDER, WHATSAPP, WHATSAPP_BUSINESS, DOWNLOADS }
