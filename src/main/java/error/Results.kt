@file:JvmName("Results")

package error

/**
 * The kotlin.Result whose plain value is value: a value passed as is, or the failure object
 * that ExceptionUtils.toFailure returns. Java code cannot build a kotlin.Result itself.
 */
fun box(value: Any?): Any = Result.success(value)

/**
 * The exception of a failure value, or null for any other value.
 */
fun exceptionOf(value: Any?): Throwable? = Result.success(value).exceptionOrNull()
