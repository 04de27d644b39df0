package app.attachment

/** One message of a chat export while it is read: its first line's date and the body so far. */
class RawMessage(val source: ParsedLine, val buffer: StringBuilder)
