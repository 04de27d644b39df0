package app.calls

/** The lazily read values of [ValueSupplier] (19: the connected server's version probe, a ServerSession or null). */
typealias LazyInit = ValueSupplier
