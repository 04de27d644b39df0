package app.companies

/** The company page's switch and text callbacks (kinds as in [FlagSetter]). */
typealias PageCallback = FlagSetter
