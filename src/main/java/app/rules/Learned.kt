package app.rules

/** A field value remembered at a scope. */
data class Learned(val typeId: String, val field: String, val label: String, val value: IdsAndNames, val scope: ScopeTier, val scopeKey: String, val scopeLabel: String, val count: Int, val total: Int, val conf: Confidence, val why: String)
