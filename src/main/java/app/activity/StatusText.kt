package app.activity

/** The side rail's state line for the setup checks ([SideRailMessages.build]); PermissionChecker reads it by this name. */
typealias StatusText = SideRailMessages
