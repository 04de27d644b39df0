package app.util

import app.capture.model.ApiException

/** Checks on a fresh Odoo session before it is saved. */
object SessionChecks {
    /** The oldest Odoo major version the app works with ("Odoo 14 or newer is needed"). */
    const val MIN_MAJOR = 14

    /** Refuses a server older than [MIN_MAJOR]; an unknown major (0) is let through. */
    @JvmStatic
    fun check(major: Int, version: String?) {
        if (major in 1 until MIN_MAJOR) {
            throw ApiException("VERSION_UNSUPPORTED", "", detail = "server_version=$version")
        }
    }
}
