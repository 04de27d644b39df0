/*
 * Turns form-view XML into a FormDefinition, and separately builds a JSON read spec for a list of
 * field names. parseForm rejects oversized or DTD-bearing input, parses the XML into a DOM,
 * optionally runs ViewModifiers on it, and then walks it recursively with parseNodes. parseNodes
 * maps fields, labels, separators, notebooks, groups and layout tags to FormNode trees. Hidden
 * subtrees go to collectFields instead, which records their fields without producing nodes. Both
 * walkers fill the same mutable collections: the seen-name set, the ordered field list, pathIndex
 * and headerFields. Each level of the tree is then pruned so that branches with no fields are
 * dropped.
 */
package app.domain2

import app.domain.ArchDialect
import app.domain.ViewModifiers
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.w3c.dom.Element

/*
 * Form parser. Turns the XML of a form view into a [FormDefinition] using
 * [javax.xml.parsers.DocumentBuilder].
 */

private val SKIPPED_FIELD_TYPES = setOf(
    "one2many", "binary", "properties_definition", "reference", "json", "image",
    "serialized", "many2one_reference",
)
private val SYSTEM_FIELDS = setOf(
    "id", "display_name", "create_uid", "create_date",
    "write_uid", "write_date", "__last_update",
)
/** The field sets that record readers and writers leave out too. */
internal object FormParser {
    val systemFields: Set<String> get() = SYSTEM_FIELDS
    val skippedFieldTypes: Set<String> get() = SKIPPED_FIELD_TYPES
}

/**
 * Elements with these tags are skipped by both walkers, so neither they nor anything below them
 * produces nodes or registers fields.
 */
private val CONTROL_TAGS = setOf("button", "widget", "newline", "tree", "kanban", "graph", "pivot", "search", "link")
/**
 * Containers that parseNodes recurses into generically. sheet and form have their children spliced
 * into the parent list, and the other tags become a ChildrenNode.
 */
private val LAYOUT_TAGS = setOf("div", "h1", "h2", "h3", "span", "small", "p", "b", "strong", "sheet", "form")
/**
 * Layout tags that may be kept when they hold only text and no nodes. sheet and form are absent,
 * so a text-only sheet is dropped.
 */
private val TEXT_TAGS = setOf("span", "small", "p", "b", "strong", "h1", "h2", "h3", "div")

/** Builds the per-field read spec; relational fields also request their display name. */
internal fun buildFieldsSpec(fieldNames: List<String>, fields: Map<String, FieldDef>): JSONObject {
    // Example: for ["partner_id", "notes"], where partner_id is many2one, the result is
    // {"partner_id": {"fields": {"display_name": {}}}, "notes": {}}. Unknown names are skipped,
    // and a repeated name overwrites its earlier entry.
    val spec = JSONObject()
    for (name in fieldNames) {
        val field = fields[name] ?: continue
        val type = field.type
        if (type !in SKIPPED_FIELD_TYPES) {
            spec.put(
                name,
                if (type != "many2one" && type != "many2many") JSONObject()
                else JSONObject().put("fields", JSONObject().put("display_name", JSONObject())),
            )
        }
    }
    return spec
}

internal fun parseForm(
    xml: String,
    fields: Map<String, FieldDef>,
    dialect: ArchDialect,
): FormDefinition {
    // The limit counts characters of the string, not encoded bytes.
    if (xml.length > 1_000_000) {
        throw FormDefinitionException("The form definition is too large.")
    }
    // Defense in depth against XXE / XML-bomb payloads in a hostile form
    // definition: reject DOCTYPE/ENTITY declarations outright and keep both
    // external-entity resolution and entity expansion switched off.
    if (Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(xml)) {
        throw FormDefinitionException("The form definition contains a DTD, which is not allowed.")
    }
    val factory = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = false
        // Each setter is wrapped so that a parser implementation that rejects it does not stop
        // parsing.
        runCatching { isExpandEntityReferences = false }
        runCatching { isXIncludeAware = false }
        // Best-effort: not every impl supports these feature URIs, and the
        // explicit check above already blocks the common ones.
        listOf(
            "http://apache.org/xml/features/disallow-doctype-decl" to true,
            "http://xml.org/sax/features/external-general-entities" to false,
            "http://xml.org/sax/features/external-parameter-entities" to false,
        ).forEach { (feature, value) ->
            try {
                setFeature(feature, value)
            } catch (e: Exception) {
            }
        }
    }
    // Any configuration or parse failure becomes the same FormDefinitionException, and the
    // original exception is dropped.
    val root = try {
        factory.newDocumentBuilder().apply { setErrorHandler(null) }
            .parse(xml.byteInputStream(Charsets.UTF_8))
            .documentElement
    } catch (e: Exception) {
        throw FormDefinitionException("The form definition is not valid XML.")
    }
    // Runs before the walk, so whatever it does to root is what parseNodes sees.
    if (dialect == ArchDialect.ATTRS) {
        ViewModifiers.applyModifiers(root)
    }
    // pathIndex maps each field name to every DomainNode created for it, consumed ones included.
    // allPaths keeps first-seen order, and allFieldsSeen keeps allPaths free of duplicates.
    val pathIndex = mutableMapOf<String, MutableList<DomainNode>>()
    val allPaths = mutableListOf<String>()
    val allFieldsSeen = hashSetOf<String>()
    val headerFields = mutableListOf<DomainNode>()
    // The top-level call passes root as both document root and parent, with no inherited
    // conditions and depth 0.
    val groups = parseNodes(fields, allFieldsSeen, allPaths, pathIndex, root, headerFields, root, emptyList(), 0)
        .pruneEmpty()

    return FormDefinition(groups = groups, allFields = allPaths, headerFields = headerFields,
        pathIndex = pathIndex)
}

/**
 * getAttribute returns an empty string for a missing attribute, so this helper keeps "absent"
 * (null) apart from "present but empty".
 */
private fun attrOrNull(el: Element, attr: String): String? = if (el.hasAttribute(attr)) el.getAttribute(attr) else null

/**
 * Keeps only element children, so text, comments and processing instructions are skipped.
 */
private fun childElements(parent: Element): List<Element> =
    buildList {
        var node = parent.firstChild
        while (node != null) {
            if (node.nodeType == org.w3c.dom.Node.ELEMENT_NODE) add(node as Element)
            node = node.nextSibling
        }
    }

private fun parseField(
    fields: Map<String, FieldDef>,
    allFieldNames: MutableSet<String>,
    allFieldList: MutableList<String>,
    pathIndex: MutableMap<String, MutableList<DomainNode>>,
    el: Element,
    groups: List<String>,
    dryRun: Boolean,
): DomainNode? {
    val name = el.getAttribute("name")
    // Names that are unknown or empty return null before anything is recorded in the shared
    // collections.
    val field = fields[name] ?: return null
    if (name.isEmpty()) return null

    // add returns true only on the first sighting, which keeps allFieldList in document order with
    // no repeats.
    if (allFieldNames.add(name)) allFieldList.add(name)

    val widget = attrOrNull(el, "widget")
    val invisible = attrOrNull(el, "invisible")
    val required = attrOrNull(el, "required")
    val readonly = attrOrNull(el, "readonly")
    val domain = attrOrNull(el, "domain")
    val options = ExpressionEvaluator.evalDict(attrOrNull(el, "options"))
    val placeholder = attrOrNull(el, "placeholder")
    val help = attrOrNull(el, "help")
    // Only the exact strings "1" or "true" count here, unlike isFieldTruthy. For example,
    // nolabel="True" is false here.
    val nolabel = attrOrNull(el, "nolabel").let { it == "1" || it == "true" }
    val string = attrOrNull(el, "string")
    // Presence alone counts, so force_save="0" still sets forceSave.
    val forceSave = el.hasAttribute("force_save")
    val onChange = attrOrNull(el, "on_change").let { it == "1" || it == "true" }

    val node = DomainNode(
        name = name, widget = widget, invisible = invisible, required = required,
        readonly = readonly, domain = domain, options = options,
        placeholder = placeholder, label = string, forceSave = forceSave,
        onChange = onChange, groups = groups,
    )
    // The node is registered before the visibility checks, so pathIndex also lists occurrences
    // that are hidden or collected in dry-run mode.
    pathIndex.getOrPut(name) { mutableListOf() }.add(node)

    // A readonly field is still rendered when it is force-saved: readonly="1" with force_save
    // present returns the node. Hidden, dry-run, skipped-type and display-only widget fields are
    // marked consumed and return null.
    if (dryRun ||
        field.type in SKIPPED_FIELD_TYPES ||
        isFieldTruthy(invisible) ||
        (isFieldTruthy(readonly) && !forceSave) ||
        widget in setOf("statinfo", "progressbar", "web_ribbon")
    ) {
        node.consumed = true
        return null
    }

    return node
}

/**
 * Trims and lowercases first, so " TRUE " is truthy. An expression such as "state == 'done'" is
 * not, and stays as a string on the node for later evaluation.
 */
private fun isFieldTruthy(value: String?): Boolean = value != null && value.trim().lowercase() in setOf("1", "true")

private fun isSkippedElement(el: Element): Boolean {
    // The checks are substring checks, so any class containing "oe_chatter" matches. The regex
    // matches "alert" as a whole word, including in "alert-info", because a hyphen is a word
    // boundary.
    val cls = " " + el.getAttribute("class") + " "
    return el.getAttribute("name") == "button_box" ||
        cls.contains("oe_button_box") ||
        ALERT_REGEX.containsMatchIn(cls) ||
        cls.contains("oe_chatter") ||
        cls.contains("oe_read_only")
}

private fun collectFields(
    fields: Map<String, FieldDef>,
    allFieldNames: MutableSet<String>,
    allFieldList: MutableList<String>,
    pathIndex: MutableMap<String, MutableList<DomainNode>>,
    parent: Element,
    depth: Int,
) {
    // Recursion is capped at depth 60, and anything deeper is silently ignored.
    if (depth > 60) return
    for (child in childElements(parent)) {
        val tag = child.tagName
        if (tag == "field") {
            // dryRun records the field and marks it consumed without producing a node.
            parseField(fields, allFieldNames, allFieldList, pathIndex, child, emptyList(), dryRun = true)
        } else if (tag !in CONTROL_TAGS && !isSkippedElement(child)) {
            collectFields(fields, allFieldNames, allFieldList, pathIndex, child, depth + 1)
        }
    }
}

/**
 * Only DomainNode counts as a field. Labels, separators and unknown node types report false unless
 * they hold a DomainNode somewhere below.
 */
private fun FormNode.hasFields(): Boolean = when (this) {
    is DomainNode -> true
    is GroupNode -> children.any { it.hasFields() }
    is ChildrenNode -> children.any { it.hasFields() }
    is NotebookNode -> pages.any { p -> p.children.any { it.hasFields() } }
    else -> false
}

/**
 * Works on a single level only. Nested lists are pruned where they are built, except layout
 * children, which are pruned when their own parent list is pruned.
 */
private fun List<FormNode>.pruneEmpty(): List<FormNode> {
    val result = mutableListOf<FormNode>()
    for ((i, node) in this.withIndex()) {
        if (node.hasFields()) {
            result.add(node)
        } else if (node is LabelNode || node is SeparatorNode || (node is ChildrenNode && node.prefix.isNotEmpty())) {
            val rest = drop(i + 1)
            if (rest.isNotEmpty() && rest.any { it.hasFields() }) {
                result.add(node)
            }
        }
    }
    return result
}

private val ALERT_REGEX = Regex("\\balert\\b")

private fun parseNodes(
    fields: Map<String, FieldDef>,
    allFieldNames: MutableSet<String>,
    allFieldList: MutableList<String>,
    pathIndex: MutableMap<String, MutableList<DomainNode>>,
    root: Element,
    headerFields: MutableList<DomainNode>,
    parent: Element,
    groups: List<String>,
    depth: Int,
): List<FormNode> {
    // Recursion is capped at depth 60, and deeper content yields no nodes.
    if (depth > 60) return emptyList()
    return buildList {
        for (child in childElements(parent)) {
            val tag = child.tagName
            if (tag in CONTROL_TAGS) continue
            if (isSkippedElement(child)) continue

            when {
                tag == "field" -> {
                    val node = parseField(fields, allFieldNames, allFieldList, pathIndex, child, groups, dryRun = false)
                    node?.let {
                        add(it)
                        // A daterange field may get a synthetic node for its end date, placed
                        // right after it. The end field name comes from the options.
                        if (it.widget == "daterange") {
                            val endRaw = it.options["end_date_field"]
                                ?: it.options["related_end_date"]
                            val endField = endRaw as? String
                            if (endField != null) {
                                val endMeta = fields[endField]
                                val endType = endMeta?.type
                                // The pathIndex check passes when the end field has not been seen
                                // yet (null) or when every occurrence so far was consumed, meaning
                                // it is not already rendered.
                                if (endType != null && endField != it.name &&
                                    endType in setOf("date", "datetime") &&
                                    endType !in SKIPPED_FIELD_TYPES &&
                                    pathIndex[endField]?.all { n -> n.consumed } != false
                                ) {
                                    // Scans the whole document, header and hidden parts included,
                                    // for the first field element with that name.
                                    val endSrcEl = root.getElementsByTagName("field")
                                        .let { list ->
                                            (0 until list.length)
                                                .map { idx -> list.item(idx) as Element }
                                                .firstOrNull { el -> el.getAttribute("name") == endField }
                                        }
                                    // Only synthesize the end field when the form does not show it itself.
                                    if (endSrcEl == null || isFieldTruthy(attrOrNull(endSrcEl, "invisible"))) {
                                        // Example: "Start Date" becomes "End Date", while "Period"
                                        // becomes "End of Period". replace changes every "start",
                                        // so "Start restart" becomes "End reEnd".
                                        val startLabel = it.label ?: fields[it.name]?.label ?: it.name
                                        val endLabel = if (startLabel.contains("start", ignoreCase = true))
                                            startLabel.replace(Regex("start", RegexOption.IGNORE_CASE), "End")
                                        else "End of $startLabel"
                                        val endNode = DomainNode(
                                            name = endField,
                                            widget = null,
                                            invisible = it.invisible,
                                            required = endSrcEl?.let { s -> attrOrNull(s, "required") } ?: it.required,
                                            readonly = it.readonly,
                                            domain = null,
                                            options = emptyMap(),
                                            placeholder = null,
                                            label = endLabel,
                                            forceSave = endSrcEl?.hasAttribute("force_save") ?: false,
                                            onChange = endSrcEl?.let { s -> attrOrNull(s, "on_change") }
                                                .let { v -> v == "1" || v == "true" },
                                            groups = it.groups,
                                        )
                                        // Registered like a parsed field but never marked
                                        // consumed, so later checks treat the end field as
                                        // rendered.
                                        if (allFieldNames.add(endField)) allFieldList.add(endField)
                                        pathIndex.getOrPut(endField) { mutableListOf() }.add(endNode)
                                        add(endNode)
                                    }
                                }
                            }
                        }
                    }
                }

                // Only direct field children of header are read. They go to headerFields instead
                // of the node tree, and other header content is ignored.
                tag == "header" -> {
                    for (hChildEl in childElements(child).filter { it.tagName == "field" }) {
                        val hf = parseField(
                            fields, allFieldNames, allFieldList, pathIndex, hChildEl, groups, dryRun = false,
                        )
                        if (hf != null) headerFields.add(hf)
                    }
                }

                // The label text is the string attribute, or the trimmed text content when that
                // attribute is empty or missing.
                tag == "label" -> {
                    val forAttr = attrOrNull(child, "for")
                    val labelText = child.getAttribute("string").ifEmpty {
                        child.textContent?.trim() ?: ""
                    }
                    val invAttr = attrOrNull(child, "invisible")
                    val labelClass = child.getAttribute("class")
                    add(
                        LabelNode(
                            forField = forAttr,
                            text = labelText,
                            invisible = invAttr,
                            cssClass = labelClass,
                        ),
                    )
                }

                tag == "separator" -> {
                    val sepText = child.getAttribute("string")
                    val posInv = attrOrNull(child, "invisible")
                    add(
                        SeparatorNode(
                            text = sepText,
                            invisible = posInv,
                        ),
                    )
                }

                // The order of branches matters. Invisible fields, headers, labels and separators
                // are handled by the branches above, so only other hidden elements reach this
                // branch and just have their fields collected.
                isFieldTruthy(attrOrNull(child, "invisible")) -> {
                    collectFields(fields, allFieldNames, allFieldList, pathIndex, child, depth + 1)
                }

                // Only page children are read. A constantly hidden page is collected at depth + 2,
                // which counts both the notebook and the page.
                tag == "notebook" -> {
                    val pages = buildList {
                        for (pageChild in childElements(child)) {
                            if (pageChild.tagName != "page") continue
                            val pgInvisible = attrOrNull(pageChild, "invisible")
                            if (isFieldTruthy(pgInvisible)) {
                                collectFields(
                                    fields,
                                    allFieldNames,
                                    allFieldList,
                                    pathIndex,
                                    pageChild,
                                    depth + 2,
                                )
                                continue
                            }
                            // A page's non-constant invisible expression is appended to the
                            // inherited list, so nested conditions stack. A page with "a" inside a
                            // group with "b" gives its fields ["b", "a"].
                            val pageGroups = if (pageChild.hasAttribute("invisible")) {
                                groups + pageChild.getAttribute("invisible")
                            } else {
                                groups
                            }
                            val pageParsed = parseNodes(
                                fields, allFieldNames, allFieldList, pathIndex,
                                root, headerFields, pageChild, pageGroups, depth + 1,
                            ).pruneEmpty()
                            // Pages with nothing left after pruning are dropped. The label falls
                            // back from string to name to "Page".
                            if (pageParsed.isEmpty()) continue
                            val pgLabel = pageChild.getAttribute("string").ifEmpty {
                                pageChild.getAttribute("name").ifEmpty { "Page" }
                            }
                            add(
                                PageNode(
                                    text = pgLabel,
                                    invisible = pgInvisible,
                                    children = pageParsed,
                                ),
                            )
                        }
                    }
                    // A notebook whose pages were all dropped is omitted entirely.
                    if (pages.isNotEmpty()) {
                        add(NotebookNode(pages = pages))
                    }
                }

                tag == "group" -> {
                    val groupGroups = if (child.hasAttribute("invisible")) {
                        groups + child.getAttribute("invisible")
                    } else {
                        groups
                    }
                    val childParsed = parseNodes(
                        fields, allFieldNames, allFieldList, pathIndex,
                        root, headerFields, child, groupGroups, depth + 1,
                    ).pruneEmpty()
                    // Groups with no fields after pruning vanish. A missing string attribute gives
                    // an empty label.
                    if (childParsed.isNotEmpty()) {
                        val grName = child.getAttribute("string")
                        val grInvisible = attrOrNull(child, "invisible")
                        add(
                            GroupNode(
                                label = grName,
                                invisible = grInvisible,
                                children = childParsed,
                            ),
                        )
                    }
                }

                tag in LAYOUT_TAGS -> {
                    val layoutGroups = if (child.hasAttribute("invisible")) {
                        groups + child.getAttribute("invisible")
                    } else {
                        groups
                    }
                    // These children are not pruned here. Pruning happens when the list that holds
                    // this container is pruned.
                    val children = parseNodes(
                        fields, allFieldNames, allFieldList, pathIndex,
                        root, headerFields, child, layoutGroups, depth + 1,
                    )
                    // Only direct text and CDATA children are gathered, joined with spaces, with
                    // whitespace collapsed. Example: "  Hello\n  world " becomes "Hello world".
                    // Text of nested elements is not included.
                    val prefix = (0 until child.childNodes.length)
                        .map { child.childNodes.item(it) }
                        .filter {
                            val t = it.nodeType
                            t == org.w3c.dom.Node.TEXT_NODE.toShort() ||
                                t == org.w3c.dom.Node.CDATA_SECTION_NODE.toShort()
                        }
                        .joinToString(" ") { it.nodeValue }
                        .trim()
                        .replace(Regex("\\s+"), " ")
                    // A text-only element is kept only for tags in TEXT_TAGS, for example a span
                    // holding just a caption.
                    val hasOnlyText = children.isEmpty() && prefix.isNotEmpty() && tag in TEXT_TAGS
                    if (children.isNotEmpty() || hasOnlyText) {
                        // sheet and form add no wrapper of their own, so their content appears
                        // directly in the parent list.
                        when (tag) {
                            "sheet", "form" -> addAll(children)
                            else -> {
                                val cleanClass = child.getAttribute("class")
                                val childInvisible = attrOrNull(child, "invisible")
                                add(
                                    ChildrenNode(
                                        tag = tag,
                                        cssClass = cleanClass,
                                        invisible = childInvisible,
                                        prefix = prefix,
                                        children = children,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
