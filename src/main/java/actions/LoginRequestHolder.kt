package actions

/** The record whose priority changes: record [recordId] of [model], to [priority]. */
class LoginRequestHolder(val model: String, val recordId: Int, val priority: Int)
