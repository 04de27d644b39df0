package app.widgets

/** The bottom sheet overlay; dismiss() takes it off the screen. */
typealias PopupSheet = app.ui3.OverlaySheet
