package app.media

/**
 * A ContentState holding only a title and message text.
 */
class PromptItem(val title: String, val message: String) : ContentState()
