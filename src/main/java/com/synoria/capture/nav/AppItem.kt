package com.synoria.capture.nav

/** The apps page's name for a launcher entry. */
typealias AppItem = app.menu.AppEntry
