package app.address

/** A phone number PhoneExtractor accepted: where it starts in the text, its score and its text. */
internal data class Hit(val start: Int, val score: Int, val phone: String)
