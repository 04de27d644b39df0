package app.util

import error.Failure

object ExceptionUtils {

    fun throwIfFailure(e: Any?) {
        // Rethrows the wrapped exception; any other value, including null, is ignored.
        if (e is Failure) throw e.exception
    }

    fun toFailure(exception: Throwable): Failure = Failure(exception)

}
