package app.capture.model

/** A target model together with its record. */
data class TargetRef(val model: String, val record: IdNameRecord)
