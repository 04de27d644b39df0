package app.address

/**
 * Holds a string value with its left and top coordinates, and the file (image) it was read from.
 */
class TextBlock(@JvmField val left: Int, @JvmField val top: Int, @JvmField val value: String, @JvmField val fileId: Int = 0)
