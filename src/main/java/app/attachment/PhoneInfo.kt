package app.attachment

/** A phone candidate with the source that surfaced it. */
data class PhoneInfo(val number: String, val source: CandidateSource, val needsReview: Boolean)
