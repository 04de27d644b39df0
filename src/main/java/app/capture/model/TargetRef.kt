package app.capture.model

/** A target model together with its record. */
data class TargetRef(val model: String, val record: IdNameRecord)

/** [TargetRef.record] as the save review reads it. */
val TargetRef.ref: IdNameRecord get() = record
