package app.action

import app.util.Outcome

/** The app the action needed was opened. */
object IntentResult : Outcome()
