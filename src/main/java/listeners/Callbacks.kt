package listeners

/** What the attachments card (calendar.sync.AttachmentsView) asks its owner to do, by screen or file id. */
interface Callbacks {
    fun onScreenTapped(id: String)
    fun onMoveEarlier(id: String)
    fun onMoveLater(id: String)
    fun onRemoveScreen(id: String)
    fun onRemoveFile(id: String)
    fun onRetryFailed()
    fun onAddScreen()
    fun onAddFiles()
    fun onPickWhatsApp()

    /** The attach panel's controller behind the card (its screen removal edits that controller's session). */
    val controller: Any

    /** Moves screen [id] to position [index] (0-based) of the capture: the card's Earlier and Later. */
    fun moveTextLabel(index: Int, id: String)
}
