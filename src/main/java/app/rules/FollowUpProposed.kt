package app.rules

/**
 * Carries a proposed follow-up.
 */
data class FollowUpProposed(val followUp: RuleFollowUp) : ContentItem()
