package app.activity3

/**
 * text is only a constructor parameter and is not kept as a property.
 */
class PlanNote(
    val id: Int,
    val resId: Int,
    val resModel: String,
    text: String?
)
