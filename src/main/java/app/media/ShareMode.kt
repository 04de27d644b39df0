package app.media

/**
 * What a file shared while a capture is open does; stored by its constant name under
 * AttachVault.KEY_SHARE_MODE. ASK offers both choices (ShareDialogListener2).
 */
enum class ShareMode(val label: String) {
    ASK("Ask each time"),
    ADD_TO_CAPTURE("Add it to the open capture"),
    NEW_CAPTURE("Start a new capture"),
}
