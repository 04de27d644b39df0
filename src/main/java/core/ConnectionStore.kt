package core

/** The file-backed text store My day's cache is kept in ([app.ui.ConnectionStore]). */
typealias ConnectionStore = app.ui.ConnectionStore
