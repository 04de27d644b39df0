package app.server

import app.domain.OdooVersion
import app.health.OdooVersionState
import app.util.SessionChecks

/** How far the app's version profiles cover a server's Odoo version, as the health check reports it. */
object VersionSupport {
    /** The newest major the profiles were seen working on live servers. */
    const val NEWEST_LIVE_MAJOR = 19

    /** The newest major the profiles know (ServerProfiles' JSON-2-only tier), prepared from Odoo's source. */
    const val NEWEST_DESIGNED_MAJOR = 20

    /** A missing or unparsed version (major 0) is unknown; below the app's minimum is unsupported. */
    @JvmStatic
    fun classify(version: OdooVersion?): OdooVersionState = when {
        version == null || version.major <= 0 -> OdooVersionState.VERSION_UNKNOWN
        version.major < SessionChecks.MIN_MAJOR -> OdooVersionState.UNSUPPORTED_OLD
        version.major <= NEWEST_LIVE_MAJOR -> OdooVersionState.LIVE_VERIFIED
        version.major <= NEWEST_DESIGNED_MAJOR -> OdooVersionState.ADAPTED_DESIGNED
        else -> OdooVersionState.UNVERIFIED_NEWER
    }
}
