package drafts

/** A loaded draft: [value] is the draft itself. */
class DraftResult(val value: Any?)
