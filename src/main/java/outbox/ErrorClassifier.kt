package outbox

import app.capture.model.ContentState
import app.capture.model.OdooErrors
import app.capture.model.SaveSteps
import app.capture.model.StepStatus

object ErrorClassifier {

    /** Messages that indicate a network failure, which is worth retrying later. */
    val networkErrorPattern = Regex(
        "Cannot find the server|Cannot connect to the server|Secure connection failed|" +
        "The connection dropped|did not answer in time|not responding right now|" +
        "timed? ?out|Network is unreachable|Unable to resolve host",
        RegexOption.IGNORE_CASE
    )

    /** Messages that indicate an auth failure, which needs the user to log in again. */
    val authErrorPattern = Regex(
        "logged out|log ?in again|session (has )?expired|Open Odoo login|rejected the login|" +
        "API key is no longer valid|different user|not connected yet|SESSION_CHANGED|LOGGED_OUT",
        RegexOption.IGNORE_CASE
    )

    /** Retryable results retry later; otherwise the result's error code decides. */
    fun classifyResult(state: ContentState): ErrorKind =
        if (state.retryable) ErrorKind.RETRY_LATER else classifyCode(state.code)

    /** Classifies a whole save run; the most severe step outcome wins. */
    fun classifyBatch(steps: SaveSteps): ErrorKind =
        steps.steps.map { step ->
            val s = step.value
            when (s.status) {
                StepStatus.DONE, StepStatus.ALREADY_DONE, StepStatus.QUEUED -> ErrorKind.NONE
                StepStatus.NEEDS_LOGIN -> ErrorKind.NEEDS_LOGIN
                StepStatus.SENDING, StepStatus.UNKNOWN -> if (s.errorCode.isNotEmpty()) {
                    // An in-flight step with a login code needs login; any other code, or no code,
                    // retries later.
                    if (classifyCode(OdooErrors.normalizeCode(s.errorCode)) == ErrorKind.NEEDS_LOGIN) ErrorKind.NEEDS_LOGIN
                    else ErrorKind.RETRY_LATER
                } else ErrorKind.RETRY_LATER
                StepStatus.PENDING -> ErrorKind.NONE
                StepStatus.FAILED -> when {
                    // An empty or generic "ERROR" code says nothing, so the message text decides;
                    // otherwise an empty code would fall to NEEDS_USER.
                    s.errorCode.isEmpty() || s.errorCode == "ERROR" -> classifyMessage(s.error)
                    else -> classifyCode(OdooErrors.normalizeCode(s.errorCode))
                }
                StepStatus.BLOCKED -> ErrorKind.NONE
            }
        }.let { kinds ->
            // A login-needing failure outranks a retry-later one in a multi-step session.
            when {
                // Severity order is NEEDS_USER, then NEEDS_LOGIN, then RETRY_LATER; no steps, or
                // only NONE outcomes, give NONE.
                ErrorKind.NEEDS_USER in kinds -> ErrorKind.NEEDS_USER
                ErrorKind.NEEDS_LOGIN in kinds -> ErrorKind.NEEDS_LOGIN
                ErrorKind.RETRY_LATER in kinds -> ErrorKind.RETRY_LATER
                else -> ErrorKind.NONE
            }
        }

    /** Maps an error code to an [ErrorKind]; unknown codes need the user. */
    fun fromCode(code: String): ErrorKind = classifyCode(code)

    fun classifyCode(code: String): ErrorKind = when (code) {
        "NOT_CONFIGURED",
        "AUTH_EXPIRED",
        "SESSION_CHANGED",
        "AUTH_FAILED",
        "NOT_CONNECTED",
        "LOGGED_OUT"  -> ErrorKind.NEEDS_LOGIN
        "NETWORK",
        "TIMEOUT",
        "HTTP"        -> ErrorKind.RETRY_LATER
        else          -> ErrorKind.NEEDS_USER
    }

    /** Network vs login vs fixable classification from a free-text error message. */
    fun classifyMessage(msg: String): ErrorKind = when {
        // Auth is checked first, so a message matching both patterns, such as "session expired,
        // timed out", needs login rather than a retry.
        authErrorPattern.containsMatchIn(msg)   -> ErrorKind.NEEDS_LOGIN
        networkErrorPattern.containsMatchIn(msg) -> ErrorKind.RETRY_LATER // no/unreachable network — retryable
        else -> ErrorKind.NEEDS_USER
    }
}
