package app.company

/** Whether the company question is asked for this capture, and why. */
data class AskVerdict(val ask: Boolean, val reason: String)
