package lambdas

/**
 * A suspend lambda with a receiver or one argument; as a Java type, invoke(p, continuation) runs it.
 */
interface SuspendFunction2<in P, out R> : suspend (P) -> R
