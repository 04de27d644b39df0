package util

/** The icon view builder of the kit, under the name some views import. */
typealias IconFactory = app.util.IconViewFactory
