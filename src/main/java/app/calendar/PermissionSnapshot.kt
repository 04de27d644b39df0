package app.calendar

/** The two calendar permissions, and whether app-ops still blocks a granted one. */
internal class PermissionSnapshot(val canRead: Boolean, val canWrite: Boolean, val truthByAppOps: Boolean)
