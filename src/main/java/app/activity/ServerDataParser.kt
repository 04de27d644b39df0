/*
 * Builds a MenuSnapshot from compact server JSON whose fields use short keys. A null object or a
 * missing entries array yields null, while absent apps, notes or groups just come out empty.
 * Entries without an id or model are skipped. Nested values go through the lenient field readers,
 * so malformed values fall back to defaults instead of throwing.
 */
package app.activity

import app.menu2.CatalogApp
import app.menu2.CatalogEntry
import app.menu2.Chunk
import app.menu2.MenuSnapshot
import app.menu2.ModelDetails
import org.json.JSONObject

// At most 400 entries are read from the snapshot.
internal fun MenuSnapshot.Companion.parse(obj: JSONObject?): MenuSnapshot? {
    val root = obj ?: return null
    val entriesArray = root.optJSONArray("entries") ?: return null
    val entries = buildList {
        // The cap counts array positions, so skipped items still use it up; 500 raw items with 10
        // invalid among the first 400 yield 390 entries.
        for (i in 0 until minOf(entriesArray.length(), 400)) {
            val o = entriesArray.optJSONObject(i) ?: continue
            val id = o.getStringField("id")
            val m = o.getStringField("m")
            if (id.isEmpty() || m.isEmpty()) continue
            val defaults = mutableMapOf<String, String>()
            // Every default is stored as text through getStringField, so numbers become their
            // string form and false becomes empty.
            o.optJSONObject("df")?.let { defaultsObj ->
                for (key in defaultsObj.keys()) defaults[key] = defaultsObj.getStringField(key)
            }
            // Fallbacks: label is the model name, icon "plus", colour "Gray"; canCreate and
            // hasForm are true when absent; an empty blockedReason or typeId becomes null.
            add(CatalogEntry(
                id = id,
                model = m,
                label = o.getStringField("lb").ifEmpty { m },
                appKey = o.getStringField("ak"),
                appName = o.getStringField("an"),
                icon = o.getStringField("ic").ifEmpty { "plus" },
                colour = o.getStringField("co").ifEmpty { "Gray" },
                defaults = defaults,
                menuXmlid = o.getStringField("mx"),
                actionId = o.getIntField("ai"),
                canCreate = o.optBoolean("cc", true),
                blockedReason = o.getStringField("br").ifEmpty { null },
                hasForm = o.optBoolean("hf", true),
                config = o.optBoolean("cf"),
                typeId = o.getStringField("ti").ifEmpty { null },
                builtin = o.optBoolean("bi"), menuPath = o.getStringField("mp"), menuId = o.getIntField("mi"),
                details = o.optJSONObject("d")?.let { d ->
                    ModelDetails(titleKey = d.getStringField("t").ifEmpty { null },
                        notesField = d.getStringField("n").ifEmpty { null },
                        notesType = d.getStringField("nt"),
                        lineFields = d.getStringList("l"),
                        requiredUnsupported = d.getStringList("ru"),
                        hasChatter = d.optBoolean("c"),
                        fieldCount = d.getIntField("fc"))
                })
            )
        }
    }
    val appsArray = root.optJSONArray("apps")
    val apps = buildList {
        for (i in 0 until (appsArray?.length() ?: 0)) {
            // With no apps array the loop runs zero times, so this non-null assertion is only
            // reached when the array exists.
            val o = appsArray!!.optJSONObject(i) ?: continue
            add(CatalogApp(
                key = o.getStringField("k"),
                name = o.getStringField("n"),
                module = o.getStringField("m"), order = o.getIntField("o"),
                menuId = o.getIntField("mi"),
                actionId = o.getIntField("ai")
            ))
        }
    }
    val notesArray = root.optJSONArray("notes")
    // Each note must match a Chunk name exactly; unknown names are dropped and repeated names are
    // added again.
    val chunks = buildList { for (i in 0 until (notesArray?.length() ?: 0)) Chunk.entries.firstOrNull { it.name == notesArray!!.optString(i) }?.let(::add) }
    val groups = mutableMapOf<String, Boolean>()
    root.optJSONObject("groups")?.let { groupsObj ->
        for (key in groupsObj.keys()) groups[key] = groupsObj.optBoolean(key)
    }
    // The fetch time comes from "at" and is 0 when absent; the groups map becomes the permissions.
    return MenuSnapshot(
        identity = root.getStringField("identity"),
        major = root.getIntField("major"),
        fetchedAt = root.optLong("at"),
        entries = entries,
        apps = apps,
        chunks = chunks,
        permissions = groups
    )
}
