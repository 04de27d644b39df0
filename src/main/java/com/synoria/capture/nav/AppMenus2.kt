package com.synoria.capture.nav

/** The apps page's name for the Odoo menus read for the launcher. */
typealias AppMenus2 = app.menu.ConnectionInfo
