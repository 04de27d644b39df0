package app.guide

/** Test scenario document. */
class TestScenario(
    val id: String?,
    val name: String?,
    val description: String?,
    val source: String?,
    val steps: List<Triple<String, String, String>>,
    val body: List<Pair<List<String>, List<Int>>>,
    val keywords: List<String>)
