package app.company

/** When the app asks which company a capture belongs to. */
enum class AskMode(val label: String, val description: String) {
    ALWAYS("Always", "Every capture asks which company it belongs to."),
    WHEN_UNSURE("When unsure", "Asks only when no rule, shortcut or contact tells the company."),
}
