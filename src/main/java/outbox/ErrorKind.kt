package outbox

/** What a failed save needs: nothing, a retry later, a new login, or the user's fix; or an Odoo that refuses access. */
enum class ErrorKind {
    NONE, RETRY_LATER, NEEDS_LOGIN, NEEDS_USER, NO_ACCESS;

    companion object {
        /** A network failure (code "NETWORK", a timeout, an HTTP error): a retry later. */
        @JvmField val NETWORK = RETRY_LATER
    }
}
