package app.views

/** The overlay's view kit, under the name the Insights screen imports. */
internal typealias ViewFactory2 = overlay.ViewFactory
