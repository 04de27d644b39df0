package draft

/** What closing the capture form does: close at once, or ask about the unsaved changes first. */
enum class CloseDecision { CLOSE_NOW, ASK_USER }
