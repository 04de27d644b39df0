package app.domain2

/** A label element; forField names the field it labels, when given. */
class LabelNode(val forField: String?, val text: String, val invisible: String?, val cssClass: String) : FormNode()
