package app.util

/** The hashed learning-scope keys (contact clues and the source app) under the name the activity panel uses. */
typealias ContactKeys = ContactHasher
