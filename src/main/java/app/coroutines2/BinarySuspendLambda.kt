/*
 * Base for two-argument suspend lambdas built on ContinuationImpl; toString gives the lambda form
 * without a completion, otherwise the continuation form.
 */
package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Suspend lambda of arity 2.
 */
public abstract class SuspendLambda(
    completion: Continuation<Any?>?
) : ContinuationImpl(completion), FunctionBase<Any?> {
    final override val arity: Int = 2

    final override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
