package scan

import app.assist.state.ChatLine

/** What a chat scanner may do on the screen: read it, tap, go back and scroll. */
interface DiagnosticsLog {
    fun root(): ChatLine?
    fun screenHeight(): Int
    fun foregroundPackage(): String?
    fun click(target: ChatLine): Boolean
    fun back(): Boolean
    fun scroll(): Boolean
    fun now(): Long
}
