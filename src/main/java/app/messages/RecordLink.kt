package app.messages

/** A message's record: [model] #[recordId], shown as [name]. */
class RecordLink(val model: String, val recordId: Int, val name: String)
