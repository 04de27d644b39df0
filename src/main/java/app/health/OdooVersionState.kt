package app.health

/** How well the app knows the server's Odoo version. */
enum class OdooVersionState { LIVE_VERIFIED, ADAPTED_DESIGNED, UNVERIFIED_NEWER, UNSUPPORTED_OLD, VERSION_UNKNOWN }
