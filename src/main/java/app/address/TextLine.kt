package app.address

/**
 * One recognised line of text with its top and left position, height and confidence (0 to 1).
 */
class TextLine(
    @JvmField val text: String,
    @JvmField val topY: Int,
    @JvmField val leftX: Int,
    @JvmField val h: Int,
    @JvmField val confidence: Float,
)
