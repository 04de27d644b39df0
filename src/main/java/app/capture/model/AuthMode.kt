package app.capture.model

/** How the app signs in to Odoo: an API key or the browser session's cookies. */
enum class AuthMode { APIKEY, SESSION }
