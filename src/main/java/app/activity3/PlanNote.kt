package app.activity3

/**
 * text is only a constructor parameter and is not kept as a property.
 */
class PlanNote(
    val resId: Int,
    val modelId: Int,
    val model: String,
    text: String?
) {
    // The names ActivityService reads it by (as the record a plan links to).
    val label: Int get() = resId
    val kind: Int get() = modelId
    val id: String get() = model
}
