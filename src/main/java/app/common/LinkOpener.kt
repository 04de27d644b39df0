package app.common

/** The app's link router (a record link to the record sheet, any other in the browser) under the name the link actions call. */
typealias LinkOpener = app.util.UrlRouter
