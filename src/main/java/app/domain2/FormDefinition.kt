package app.domain2

/**
 * A parsed form view: the nodes to render, every field name it reads in first-seen order, the
 * header's fields, and every occurrence of each field name.
 */
class FormDefinition(
    val groups: List<FormNode>,
    val allFields: List<String>,
    val headerFields: List<DomainNode>,
    val pathIndex: Map<String, List<DomainNode>>,
)
