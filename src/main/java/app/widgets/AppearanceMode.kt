package app.widgets

/** The appearance choice, under the name the appearance section imports. */
typealias AppearanceMode = app.ui3.Appearance
