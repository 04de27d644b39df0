package app.address

/**
 * Holds a string value with its left and top coordinates.
 */
class TextBlock(@JvmField val left: Int, @JvmField val top: Int, @JvmField val value: String)
