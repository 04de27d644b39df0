package app.company

/** When the app asks which company a capture belongs to. */
enum class AskMode { ALWAYS, WHEN_UNSURE }
