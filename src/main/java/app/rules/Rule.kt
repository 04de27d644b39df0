package app.rules

import app.capture.model.OdooClient

/** One rule of the rule screen. */
typealias Rule = SmartRule

/** Tries one rule on a capture. */
object RuleRunner {
    /** What [rule] does to [capture]; [client] is the session the rule's record types belong to. */
    fun run(capture: RuleCapture, client: OdooClient, rule: Rule): RuleOutcome {
        client.ensureConnected()
        return SmartRules.evaluate(listOf(rule), capture)
    }
}
