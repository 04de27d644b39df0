package app.domain

import app.domain2.ExpressionEvaluator
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node

//  Rewrites the legacy `modifiers`/`attrs`/`states` attributes of a view's XML as static modifier
//  attributes directly on the elements.

object ViewModifiers {

    /**
     * Only these four keys are rewritten; any other key inside `modifiers` or `attrs` is lost when
     * those attributes are removed below.
     */
    val modifierKeys = listOf("invisible", "readonly", "required", "column_invisible")

    /** Mutates [node] and its descendant elements in place: rewrites the `modifiers` JSON, the `attrs`
     * dict and the `states` list into static modifier attributes on the element. Elements without any
     * of these keep their attributes unchanged. */
    fun applyModifiers(node: Element) {
        val hasDomainMods = node.hasAttribute("modifiers")
        val hasAttrsMods = node.hasAttribute("attrs") || node.hasAttribute("states")
        if (hasDomainMods || hasAttrsMods) {
            val modsJson = if (node.hasAttribute("modifiers"))
                // Unparseable `modifiers` JSON counts as absent, so `attrs` and `states` still
                // apply.
                runCatching { JSONObject(node.getAttribute("modifiers")) }.getOrNull() else null
            val attrs = if (node.hasAttribute("attrs"))
                ExpressionEvaluator.evalDict(node.getAttribute("attrs")) else emptyMap<String, Any?>()
            val states: List<String> = if (node.hasAttribute("states"))
                node.getAttribute("states").split(',').map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
            for (key in modifierKeys) {
                // Precedence per key is `modifiers` JSON, then `attrs`, then `states` (for
                // invisible only), then an attribute already on the element. A key that none of
                // them sets is removed.
                val newVal: String? = when {
                    modsJson != null && modsJson.has(key) -> normalizeValue(modsJson.opt(key))
                    attrs.containsKey(key) -> normalizeValue(attrs[key])
                    key == "invisible" && states.isNotEmpty() ->
                        "state not in ${DomainCompiler.valueToPython(states)}"
                    node.hasAttribute(key) -> node.getAttribute(key)   // existing bare attribute
                    else -> null
                }
                if (newVal == null) node.removeAttribute(key) else node.setAttribute(key, newVal)
            }
            // When `attrs` also defines `invisible` (and there is no `modifiers`), combine it with the
            // states condition so that either one hides the element.
            if (states.isNotEmpty() && modsJson == null && attrs.containsKey("invisible")) {
                val statesVal = "state not in ${DomainCompiler.valueToPython(states)}"
                val existing = node.getAttribute("invisible")
                node.setAttribute(
                    "invisible",
                    if (existing.isBlank()) statesVal else "($existing) or ($statesVal)",
                )
            }
            // These are removed last because the steps above read them. A second pass over the
            // same tree then leaves the rewritten attributes unchanged.
            node.removeAttribute("modifiers")
            node.removeAttribute("attrs")
            node.removeAttribute("states")
        }
        val children = node.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            // Child elements are visited whether or not this element had modifiers.
            if (child.nodeType == Node.ELEMENT_NODE) applyModifiers(child as Element)
        }
    }

    /** A resolved modifier value → a normalized attribute string ("1" or expression text), or null to
     * drop the attribute entirely. */
    fun normalizeValue(value: Any?): String? {
        val raw: String? = when (value) {
            // Falsy values yield null so the caller removes the attribute. Numbers go through
            // toInt, so 2 and -1 give "1", while 0 and 0.5 give null.
            null, JSONObject.NULL -> null
            is Boolean -> if (value) "1" else null
            is Number -> if (value.toInt() != 0) "1" else null
            is String -> if (value.isBlank() || value == "0" || value.equals("false", ignoreCase = true)) null else value
            is JSONArray -> DomainCompiler.toExpression(toList(value))
            is List<*> -> DomainCompiler.toExpression(value)
            else -> null
        }
        // An expression that compiles to the constant "True" or "False" becomes "1" or removes the
        // attribute.
        return when (raw) {
            null -> null
            "True" -> "1"
            "False" -> null
            else -> raw
        }
    }

    /** Recursively converts a parsed JSON array into a plain list (ints widened to Long) for
     * [DomainCompiler.toExpression]. */
    fun toList(arr: JSONArray): List<Any?> = (0 until arr.length()).map { i ->
        when (val el = arr.get(i)) {
            is JSONArray -> toList(el)
            // JSON nulls become Kotlin null and Int widens to Long, so toExpression sees uniform
            // values.
            JSONObject.NULL -> null
            is Int -> el.toLong()
            else -> el
        }
    }
}
