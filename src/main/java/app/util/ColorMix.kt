package app.util

/** The kit's colour helpers under the names some util files use. */
typealias ColorMix = app.color.ColorUtils
typealias ColorMath = app.color.ColorUtils
