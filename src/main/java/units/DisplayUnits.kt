package units

/** Unit conversion (dp, sp) under the name some callers use. */
typealias DisplayUnits = app.media.UiHelpers
