package app.media

/** Where attachable media come from; stored by its constant name, in the order OverlayPanel.launchApp reads. */
enum class MediaSource(val label: String) {
    WHATSAPP("WhatsApp"),
    WHATSAPP_BUSINESS("WhatsApp Business"),
    DOWNLOADS("Downloads"),
    FOLDER("Folder"),
}
