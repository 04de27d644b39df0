package odoo

/** The progress callback a save runs with; kind 0 keeps no progress line. */
class PlanCallback(private val kind: Int) : (String) -> Unit {
    override fun invoke(line: String) {
    }
}
