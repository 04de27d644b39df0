package app.calls

/** A settings change ([ActivityDraft2]; 24: the parsed record types added), as RecordTypesAction saves it. */
typealias ApplyAction = ActivityDraft2
