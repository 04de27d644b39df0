package app.media

/** Where attachable media come from; stored by its constant name. */
enum class MediaSource(val label: String) {
    FOLDER("Folder"),
    WHATSAPP("WhatsApp"),
    WHATSAPP_BUSINESS("WhatsApp Business"),
    DOWNLOADS("Downloads"),
}
