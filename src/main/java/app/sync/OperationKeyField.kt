package app.sync

/** The field of [model] that carries a saved record's operation key (its `[OQC-OP:...]` marker). */
class OperationKeyField(val model: String, val name: String)
