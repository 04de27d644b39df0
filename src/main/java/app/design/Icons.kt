package app.design

/** The icon view builder of the kit, under the name the dropdown imports. */
typealias Icons = app.util.IconViewFactory
