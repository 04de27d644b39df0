package persistence

/** A step over the event store's database or one of its cursors: apply(input) gives its result. */
fun interface TransactionFunction {
    fun apply(input: Any?): Any?
}
