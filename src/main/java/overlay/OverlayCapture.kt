package overlay

/** An overlay capture as the lead extraction reads it: its text. */
interface OverlayCapture {
    val text: String?
}
