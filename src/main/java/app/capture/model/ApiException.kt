package app.capture.model

/**
 * An error classified by [code]. A blank [message] falls back to the template for [code].
 * [retryable] marks errors that may be retried; [detail] carries extra text about the error.
 */
class ApiException(
    @JvmField
    val code: String,
    message: String,
    val retryable: Boolean = false,
    val detail: String = "",
    val offline: Boolean? = null,
) : Exception(message.ifBlank { OdooErrors.templateFor(code).message }) {
    /** Reference "E-" plus six random hex digits, fixed for this instance. */
    val ref: String = "E-" + (1..6).map { "0123456789ABCDEF"[OdooErrors.random.nextInt(16)] }.joinToString("")

    /** The compiled default-argument call form: a null detail takes the default; [mask] adds nothing. */
    constructor(code: String, message: String, retryable: Boolean, detail: String?, offline: Boolean?, @Suppress("UNUSED_PARAMETER") mask: Int) :
        this(code, message, retryable, detail ?: "", offline)

    /** The normalized form of [code]. */
    fun normalizedCode(): String = OdooErrors.normalizeCode(code)

    fun faultCode(): String = normalizedCode()
    val isTransient: Boolean get() = retryable
    val rawCode: String get() = code
    fun kind(): String = code
    /** A timeout may come after Odoo already saved the request. */
    val maybeSaved: Boolean get() = code == "TIMEOUT"
}
