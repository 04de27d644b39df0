package shared

/** A loaded plan: its named steps in order. */
class Plan(val steps: List<String>)
