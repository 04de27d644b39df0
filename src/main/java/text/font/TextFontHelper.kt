package text.font

import android.graphics.Typeface

/**
 * The font state of one TextView: its typeface and style, and whether a font loading in the
 * background is still awaited.
 */
class TextFontHelper {
    @JvmField
    var asyncFontPending: Boolean = false

    @JvmField
    var fontTypeface: Typeface? = null

    @JvmField
    var style: Int = Typeface.NORMAL
}
