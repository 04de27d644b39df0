package app.guide

/** Test scenario document. */
class TestScenario(
    val id: String?,
    val name: String?,
    val description: String?,
    val source: String?,
    val steps: List<String>,
    val body: List<String>,
    val keywords: List<String>)
