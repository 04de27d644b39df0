package app.media

/**
 * A CapturePage holding only a title and hint text.
 */
class PromptItem(val title: String, val hint: String) : CapturePage()
