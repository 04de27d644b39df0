package app.address

/**
 * Holds a string value with its left and top coordinates.
 */
class TextBlock(val left: Int, val top: Int, val value: String)
