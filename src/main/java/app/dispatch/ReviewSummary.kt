package app.dispatch

/** What a form review covers: the [phone] and [label] as typed, and the shown [sections] with their [labels]. */
data class ReviewSummary(val phone: String, val label: String, val sections: Set<String>, val labels: Map<String, String>)
