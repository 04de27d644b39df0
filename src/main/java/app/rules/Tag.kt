/*
 * Wraps one string value as a ContentItem subtype.
 */
package app.rules

/**
 * Being a data class, tags with equal values compare equal.
 */
data class Tag(val value: String) : ContentItem()
