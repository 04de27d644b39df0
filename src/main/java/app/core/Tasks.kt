package app.core

import app.calls.ChatEntry
import java.util.HashMap

/** The phone-number lookups between their two passes (LookupHandler), by normalised number. */
class Tasks {
    val target = HashMap<String, ChatEntry>()
}
