package app.extract

/** What the AI is asked to do ([instruction]) with which text ([content]). */
class ExtractRequest(val instruction: String, val content: String)
