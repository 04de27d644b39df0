package app.rules

/** The form a rule writes into, by field: values, and where each came from. */
typealias RuleForm = KeyValueStore
