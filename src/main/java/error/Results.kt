@file:JvmName("Results")

package error

/**
 * The kotlin.Result whose plain value is value: a value passed as is, or the failure object
 * that ExceptionUtils.toFailure returns. A value that is a kotlin.Result already (Kotlin code
 * posts its runCatching result as it is) stays that Result. Java code cannot build a kotlin.Result itself.
 */
fun box(value: Any?): Any = value as? Result<*> ?: Result.success(value)

/**
 * The exception of a failure value, or null for any other value.
 */
fun exceptionOf(value: Any?): Throwable? = Result.success(value).exceptionOrNull()
