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
}
