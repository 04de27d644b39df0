/*
 * A selectable option with display label, optional value and hint.
 */
package app.capture.model

class ChoiceItem(
    val id: String,
    val label: String,
    val value: ChoiceValue,
    val hint: String? = null,
) {
    /** The step's saved state under the name ActivityService.runPlan reads. */
    val outcome: ChoiceValue get() = value
}
