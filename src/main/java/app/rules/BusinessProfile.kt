package app.rules

/** The form FormLearner writes learned values into. */
typealias BusinessProfile = KeyValueStore
