package app.tasks2

/**
 * Why a Google Tasks request failed, in the order the connection test matches its messages by
 * (the ordinal): the sign-in, a refusal, the API switched off, not found, a bad request, the rate
 * limit, the server, the network, a time-out, then the rest.
 */
enum class TasksFailureReason { AUTH, FORBIDDEN, API_DISABLED, NOT_FOUND, BAD_REQUEST, RATE_LIMITED, SERVER, NETWORK, TIMEOUT, PARSE, BAD_URL, OTHER }

/** [TasksException.kind] as the connection test's [TasksFailureReason]. */
val TasksException.reason: TasksFailureReason
    get() = when (kind) {
        ErrorCode.AUTH_REQUIRED, ErrorCode.SIGN_IN_REQUIRED, ErrorCode.NOT_CONNECTED -> TasksFailureReason.AUTH
        ErrorCode.FORBIDDEN, ErrorCode.REFUSED -> TasksFailureReason.FORBIDDEN
        ErrorCode.API_DISABLED, ErrorCode.API_OFF -> TasksFailureReason.API_DISABLED
        ErrorCode.NOT_FOUND -> TasksFailureReason.NOT_FOUND
        ErrorCode.BAD_REQUEST -> TasksFailureReason.BAD_REQUEST
        ErrorCode.RATE_LIMITED -> TasksFailureReason.RATE_LIMITED
        ErrorCode.SERVER, ErrorCode.GOOGLE_ERROR -> TasksFailureReason.SERVER
        ErrorCode.NETWORK, ErrorCode.OFFLINE -> TasksFailureReason.NETWORK
        ErrorCode.TIMEOUT -> TasksFailureReason.TIMEOUT
        ErrorCode.PARSE -> TasksFailureReason.PARSE
        ErrorCode.BAD_URL -> TasksFailureReason.BAD_URL
        ErrorCode.NOT_SET_UP, ErrorCode.OTHER -> TasksFailureReason.OTHER
    }
