package outbox

/** What a failed save needs: nothing, a retry later, a new login, or the user's fix. */
enum class ErrorKind { NONE, RETRY_LATER, NEEDS_LOGIN, NEEDS_USER }
