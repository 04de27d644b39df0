package app.rules

/** A follow-up proposed by a rule. */
data class ProposedFollowUp(val followUp: RuleFollowUp, val rule: String, val name: String)
