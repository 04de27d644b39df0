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

    /** The step's saved state under the name a finished save reads (OdooTask's saveSteps). */
    val result: ChoiceValue get() = value

    /** The id of the record the step saved, as a link takes it; null while nothing is saved. */
    val recordId: String? get() = value.recordId.takeIf { it > 0 }?.toString()
}
