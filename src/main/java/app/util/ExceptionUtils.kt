package app.util

object ExceptionUtils {

    /**
     * e is the plain value of a kotlin.Result (a coroutine's resume value): a failure rethrows
     * its exception; any other value, including null, is ignored.
     */
    @JvmStatic
    fun throwIfFailure(e: Any?) {
        Result.success(e).getOrThrow()
    }

    /**
     * The failure value of a kotlin.Result holding exception; Java sees it as the plain
     * kotlin.Result.Failure object.
     */
    @JvmStatic
    @JvmName("toFailure")
    fun toFailure(exception: Throwable): Result<Nothing> = Result.failure(exception)

    /** Logs [e] as a warning; the caller carries on. */
    @JvmStatic
    fun log(e: Throwable) {
        android.util.Log.w("OQC", e)
    }

    /** [toFailure] under the name some Java callers use. */
    @JvmStatic
    @JvmName("createFailure")
    fun createFailure(exception: Throwable): Result<Nothing> = Result.failure(exception)

    /** Reports [e] the way [log] does. */
    @JvmStatic
    fun report(e: Throwable) = log(e)
}
