package app.guide

/**
 * Reference to a scenario together with an index.
 *
 * @property entry         The scenario document
 * @property index         Index belonging to the reference
 */
class ScenarioRef(val entry: TestScenario, val index: Int)
