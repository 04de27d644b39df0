package app.util

/** The icon view builder under the name some screens use. */
typealias Icons = IconViewFactory
