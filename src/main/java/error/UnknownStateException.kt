package error

/**
 * Thrown where the code meets a case it has no branch for (built with the branch's kind), or to
 * wrap the cause that ended a start-up pass.
 */
class UnknownStateException : RuntimeException {
    constructor(kind: Int) : super("No branch for case $kind")

    constructor(cause: Throwable) : super(cause)
}
