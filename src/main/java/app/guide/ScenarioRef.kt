package app.guide

/**
 * Reference to a scenario together with an index.
 *
 * @property entry         The scenario document
 * @property index         Index belonging to the reference
 */
class ScenarioRef(val entry: TestScenario, val index: Int) {
    /** The help search's names: the matched article and its score. */
    val scenario: TestScenario get() = entry
    val score: Int get() = index
}
