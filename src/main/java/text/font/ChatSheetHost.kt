package text.font

/** A screen that shows the chat sheet while it is started (StartStopObserver keeps [started]). */
interface ChatSheetHost {
    var started: Boolean
}
