package app.calls

/** A settings change ([ActivityDraft]; 24: the parsed record types added), as ActionRunnable2 10 saves it. */
typealias ApplyAction = ActivityDraft
