package app.assist.state

import scan.DiagnosticsLog
import scan.ScanError
import scan.ScanFound
import scan.ScanResult

/**
 * Reads the contact of the chat open in WhatsApp, one step per [next] call: the chat header
 * gives the name (or the number of an unsaved contact); otherwise the header is tapped, the
 * number is read from the contact-info screen, and the scanner goes back to the chat.
 */
class ChatScanner(private val actions: DiagnosticsLog) {
    @Volatile var cancelled = false
    var tapCount = 0
    var backCount = 0

    private var startedAt = -1L
    private var onInfoScreen = false
    private var scrolls = 0
    private var name = ""

    /** One step: a result when done, null while the screen is still changing. */
    fun next(): ScanResult? {
        if (cancelled) return ScanError("cancelled")
        val now = actions.now()
        if (startedAt < 0L) startedAt = now
        if (now - startedAt > TIMEOUT_MS) return leave(ScanError("WhatsApp did not answer in time."))
        if (actions.foregroundPackage() !in ChatHeaderParser.whatsappPackages) {
            return leave(ScanError("Open a chat in WhatsApp first."))
        }
        // The window may be between screens; try again on the next tick.
        val root = actions.root() ?: return null
        val height = actions.screenHeight()
        if (!onInfoScreen) {
            val top = ChatHeaderParser.collectTopLines(root, height)
            if (ChatHeaderParser.looksLikeMemberList(top) || ChatHeaderParser.isGroupChat(root, height)) {
                return ScanError("This is a group chat.")
            }
            val header = ChatHeaderParser.findContactName(top) ?: return ScanError("Open a chat in WhatsApp first.")
            // An unsaved contact shows its number as the title.
            if (ChatHeaderParser.phonePattern.matches(header.text)) return ScanFound("", header.text)
            name = header.text
            if (!actions.click(header)) return ScanFound(name, "")
            tapCount++
            onInfoScreen = true
            return null
        }
        val phone = root.allNodes().firstOrNull { ChatHeaderParser.phonePattern.matches(it.text.trim()) }
        if (phone == null && scrolls < MAX_SCROLLS && actions.scroll()) {
            scrolls++
            return null
        }
        return leave(ScanFound(name, phone?.text?.trim().orEmpty()))
    }

    /** Goes back to the chat when the contact-info screen was opened, then gives [result]. */
    private fun leave(result: ScanResult): ScanResult {
        if (onInfoScreen && actions.back()) backCount++
        onInfoScreen = false
        return result
    }

    companion object {
        const val TIMEOUT_MS = 8_000L
        const val MAX_SCROLLS = 2
    }
}
