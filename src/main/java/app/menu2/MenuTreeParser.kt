/*
 * Turns a menu payload decoded with org.json into a map from menu id to ActionBinding plus the
 * list of top-level ids. buildTree accepts three input shapes. For each node it reads ids with
 * toPositiveInt, the action with parseAction and the name with sanitizeName. It stores the parent
 * id in sequence, the action id in flags and the child ids in values. collectAncestorIds then
 * walks those sequence links upward over the resulting pair.
 */
package app.menu2

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

object MenuTreeParser {
    /**
     * The whole string must match, e.g. "ir.actions.act_window,42" gives groups
     * "ir.actions.act_window" and "42".
     */
    val ACTION_PATTERN: Regex = "^(ir\\.actions\\.[a-z_]+),(\\d+)$".toRegex()

    // Returns (action model, action id); falls back to parsing an "ir.actions.x,<id>" reference.
    fun parseAction(obj: JSONObject): Pair<String, Int> {
        val modelRaw = obj.opt("actionModel")
        val idRaw = obj.opt("actionID")
        val model = if (modelRaw is String && !modelRaw.isBlank()) modelRaw else null
        val id = toPositiveInt(idRaw)
        // The explicit fields win only when both are usable: a non-blank model string and an id
        // above zero.
        if (model != null && id > 0) {
            return Pair(model, id)
        }
        val actionRaw = obj.opt("action")
        // A string is the reference itself, an array contributes its element at index 1, and
        // anything else gives an empty string that cannot match, so the result is ("", 0).
        val actionStr = when (actionRaw) {
            is String -> actionRaw
            is JSONArray -> actionRaw.optString(1)
            else -> ""
        }
        val m = ACTION_PATTERN.find(actionStr, 0) ?: return Pair("", 0)
        return Pair(m.groupValues[1], m.groupValues[2].toIntOrNull() ?: 0)
    }

    fun toIdList(value: Any?): List<Int> {
        // Anything but a JSONArray yields an empty list; entries may be bare ids or objects with
        // an id, and non-positive ids are dropped, so [3, {"id": 5}, 0] gives [3, 5].
        val arr = value as? JSONArray ?: return emptyList<Int>()
        return (0 until arr.length()).mapNotNull { i ->
            val item = arr.opt(i)
            val id = when (item) {
                is JSONObject -> toPositiveInt(item.opt("id"))
                else -> toPositiveInt(item)
            }
            if (id > 0) id else null
        }
    }

    // Replaces control characters with spaces and limits the name to 120 characters.
    fun sanitizeName(value: Any?): String {
        val str = value as? String
        val safe = (str ?: "")
        val replaced = Regex("[\\u0000-\\u001f]").replace(safe, " ")
        return replaced.take(120)
    }

    // Accepts a flat list of menus, a map keyed by menu id with a "root" entry, or a nested "children" tree.
    fun buildTree(payload: Any?): Pair<Map<Int, ActionBinding>, List<Int>>? {
        // Flat list: at most 300 entries are read, each with no parent (sequence 0) and no
        // children, and every kept id is a root in list order; a repeated id replaces its map
        // entry but is added to the roots again.
        val localResult = if (payload is JSONArray) {
            val byId: MutableMap<Int, ActionBinding> = mutableMapOf()
            val rootIds: MutableList<Int> = mutableListOf()
            val limit = minOf(payload.length(), 300)
            for (i in 0 until limit) {
                val obj = payload.optJSONObject(i) ?: continue
                val id = toPositiveInt(obj.opt("id"))
                if (id <= 0) continue
                val (model, actionId) = parseAction(obj)
                val node = ActionBinding(
                    type = id,
                    name = sanitizeName(obj.opt("name")),
                    sequence = 0,
                    label = (obj.opt("xmlid") as? String) ?: "",
                    actionModel = model,
                    flags = actionId,
                    values = emptyList()
                )
                byId[id] = node
                rootIds.add(id)
            }
            Pair(byId, rootIds)
        } else if (payload is JSONObject) {
            val hasRoot = payload.has("root") || payload.optJSONObject("root") != null
            val root: JSONObject? = if (hasRoot) payload.optJSONObject("root") else null
            // The root's children become the top-level ids, and any that lack an entry of their
            // own are dropped; other keys are read up to 6000, and a non-numeric key without an id
            // field is skipped.
            if (root != null) {
                val topIds = toIdList(root.opt("children"))
                val byId: MutableMap<Int, ActionBinding> = mutableMapOf()
                val parentById: MutableMap<Int, Int> = mutableMapOf()
                val keys = payload.keys()
                for (key in keys.asSequence().filter { it != "root" }.take(6000).toList()) {
                    val obj = payload.optJSONObject(key) ?: continue
                    val idFromObj = toPositiveInt(obj.opt("id"))
                    val id = if (idFromObj > 0) idFromObj else (key.toIntOrNull() ?: continue)
                    val (model, actionId) = parseAction(obj)
                    val childIds = toIdList(obj.opt("children"))
                    // parent_id may be an array whose first element is the id, or a number or
                    // numeric string; any other form leaves the parent at 0.
                    val parentId = when (val pv = obj.opt("parent_id")) {
                        is JSONArray -> toPositiveInt(pv.opt(0))
                        is Number, is String -> toPositiveInt(pv)
                        else -> 0
                    }
                    byId[id] = ActionBinding(
                        type = id,
                        name = sanitizeName(obj.opt("name")),
                        sequence = parentId,
                        label = ((obj.opt("xmlid") as? String) ?: "").take(120),
                        actionModel = model,
                        flags = actionId,
                        values = childIds
                    )
                    for (cid in childIds) parentById[cid] = id
                }
                // Nodes without an explicit parent take the parent that lists them as a child.
                val resolved = byId.mapValues { (id, node) ->
                    if (node.sequence > 0) node else node.copy(sequence = parentById[id] ?: 0)
                }
                val roots = topIds.filter { resolved.containsKey(it) }
                Pair(resolved, roots)
            } else if (hasRoot) {
                null
            } else {
                // Each child of the payload with a positive id becomes a root with parent 0 and
                // its subtree is flattened by collectTree; a payload with neither root nor
                // children gives null.
                val hasChildren = payload.has("children")
                if (!hasChildren) null else {
                    val byId = LinkedHashMap<Int, ActionBinding>()
                    val rootIds: MutableList<Int> = mutableListOf()
                    val children = payload.optJSONArray("children")
                    if (children != null) {
                        for (i in 0 until children.length()) {
                            val obj = children.optJSONObject(i) ?: continue
                            val id = toPositiveInt(obj.opt("id"))
                            if (id <= 0) continue
                            rootIds.add(id)
                            collectTree(byId, obj, 0, 0)
                        }
                    }
                    Pair(byId, rootIds)
                }
            }
        } else {
            null
        }
        // A parse that found no roots is reported as null, the same as an unrecognised payload.
        return localResult?.takeUnless { it.second.isEmpty() }
    }

    /**
     * Stores obj before visiting its children depth first; recursion stops past depth 12 or once
     * the map holds more than 6000 nodes, while values still lists every direct child id that was
     * read.
     */
    fun collectTree(byId: LinkedHashMap<Int, ActionBinding>, obj: JSONObject, parentId: Int, depth: Int) {
        if (depth > 12 || byId.size > 6000) return
        val id = toPositiveInt(obj.opt("id"))
        if (id <= 0) return
        val (model, actionId) = parseAction(obj)
        val children: JSONArray? = obj.optJSONArray("children")
        val childIds = mutableListOf<Int>()
        if (children != null) {
            for (i in 0 until children.length()) {
                val child = children.optJSONObject(i) ?: continue
                val childId = toPositiveInt(child.opt("id"))
                if (childId > 0) childIds.add(childId)
            }
        }
        byId[id] = ActionBinding(
            type = id,
            name = sanitizeName(obj.opt("name")),
            sequence = parentId,
            label = ((obj.opt("xmlid") as? String) ?: "").take(120),
            actionModel = model,
            flags = actionId,
            values = childIds
        )
        if (children != null) {
            for (i in 0 until children.length()) {
                val child = children.optJSONObject(i) ?: continue
                collectTree(byId, child, id, depth + 1)
            }
        }
    }

    fun toPositiveInt(value: Any?): Int {
        // Whole-valued doubles such as 3.0 give 3 and 3.5 gives 0; strings must be plain integers,
        // so "12" gives 12 and "1.0" gives 0.
        val result = when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> if (value == floor(value)) value.toInt() else 0
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
        // Zero and negative results collapse to 0, which the callers here read as no id.
        return if (result > 0) result else 0
    }
}

/**
 * The ids of the menus above [id] in this tree (menus by id, root ids), the app root first; the
 * walk follows each node's parent ([ActionBinding.sequence]) for at most 20 levels.
 */
fun Pair<Map<Int, ActionBinding>, List<Int>>.collectAncestorIds(id: Int): List<Int> {
    val ancestors = ArrayList<Int>()
    var parent = first[id]?.sequence ?: 0
    // Example: with 7 under 5 and 5 under 2, id 7 gives [2, 5]; the membership check ends the walk
    // if the parent links loop.
    while (parent > 0 && ancestors.size < 20 && parent !in ancestors) {
        ancestors.add(0, parent)
        parent = first[parent]?.sequence ?: 0
    }
    return ancestors
}
