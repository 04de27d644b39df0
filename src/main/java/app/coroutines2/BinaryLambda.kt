package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Suspend lambda of arity 2 on a restricted continuation.
 */
public abstract class BinaryLambda(
    completion: Continuation<Any?>?
) : RestrictedSuspendContext(completion), FunctionBase<Any?> {
    final override val arity: Int = 2

    /**
     * A null completion means this object is the lambda itself rather than a running call, so it
     * prints as a lambda.
     */
    final override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
