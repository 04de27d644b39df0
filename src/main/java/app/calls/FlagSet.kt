package app.calls

/** The phone [fields] searched on records of [type]. */
class FlagSet(val type: ResultKind, val fields: List<String>)
