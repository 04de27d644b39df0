package app.domain2

/**
 * One field occurrence of a form view. invisible, required and readonly are the view's raw
 * expressions (null when the view does not set them); groups holds the invisible expressions of
 * the enclosing containers.
 */
class DomainNode(
    val name: String,
    val widget: String?,
    val invisible: String?,
    val required: String?,
    val readonly: String?,
    val domain: String?,
    val options: Map<String, Any?>,
    val placeholder: String?,
    val label: String?,
    val forceSave: Boolean,
    val onChange: Boolean,
    val groups: List<String>,
) : FormNode() {
    /** The field's readonly condition under the name the edit save evaluates. */
    val expression: String? get() = readonly

    /** Set when the field is only read, never rendered. */
    var consumed = false

    /** The field name under the name the generated form's label lookup reads. */
    val key: String get() = name

    /** [consumed] under the name the form's checks read: the occurrence is not rendered. */
    val hidden: Boolean get() = consumed
}
