package app.rules

import app.ui.PayloadHolder
import app.util.FormViews
import org.json.JSONObject
import outbox.HistoryStore
import java.io.File

/**
 * Remembers the user's last choices per connection and record type,
 * persisted as JSON in [file].
 */
class ConnectionStore(file: File) {

    private val store = PayloadHolder(file, HistoryStore.PLAIN_MODE)
    /** Cached parsed store contents. */
    private var root: JSONObject? = null

    @Synchronized
    fun loadRoot(): JSONObject {
        // After the first load the cached root is returned, so later changes to the file are not
        // seen.
        root?.let { return it }
        val fresh = store.readJsonObject()
        // Anything other than version 1 with a "conns" object is discarded for an empty version 1
        // root.
        return if (fresh.optInt("v", 0) == 1 && fresh.optJSONObject("conns") != null) fresh.also { root = it }
        else JSONObject().put("v", 1).put("conns", JSONObject()).also { root = it }
    }

    @Synchronized
    fun save() {
        val r = loadRoot()
        // Writes the whole cached root. Changes made through getConnEntry persist only here.
        store.writeFileText(r.toString())
    }

    /** conn → typeId → {"scopes": {...}, "last": {key → chosen value}}; created when [create]
     *  is set, keeping at most 8 connections. */
    fun getConnEntry(conn: String, typeId: String, create: Boolean): JSONObject? {
        // Not synchronized itself. It edits the cached root in place.
        val cs = loadRoot().getJSONObject("conns")
        var co = cs.optJSONObject(conn)
        if (co == null) {
            if (!create) return null
            co = JSONObject().put("types", JSONObject()).put("at", System.currentTimeMillis())
            cs.put(conn, co)
            // "at" is set only when a connection is created, so eviction goes by creation age, not
            // last use. The new entry is never evicted.
            if (cs.length() > 8) {
                // Evict the oldest connection.
                val oldK = cs.keys().asSequence().minByOrNull { cs.getJSONObject(it).optLong("at") }
                if (oldK != null && oldK != conn) cs.remove(oldK)
            }
        }

        val ts = co.getJSONObject("types")
        var t = ts.optJSONObject(typeId)
        if (t == null && create) {
            t = JSONObject().put("scopes", JSONObject()).put("last", JSONObject())
            ts.put(typeId, t)
        }

        return t
    }

    /** [getConnEntry] under the name the activity panel's learning calls. */
    fun getConn(conn: String, typeId: String, create: Boolean): JSONObject? = getConnEntry(conn, typeId, create)

    /** The whole store ([loadRoot]). */
    fun root(): JSONObject = loadRoot()

    /** The last chosen value per key for this connection and type. */
    @Synchronized
    fun getLastChoices(conn: String, typeId: String): Map<String, IdsAndNames> {
        val e = getConnEntry(conn, typeId, false) ?: return emptyMap()
        val last = e.optJSONObject("last") ?: return emptyMap()
        val out = LinkedHashMap<String, IdsAndNames>()
        // Entries that parseChoice rejects are left out.
        for (k in last.keys()) FormViews.parseChoice(last.optJSONObject(k))?.let { out[k] = it }
        return out
    }

    companion object {

        fun describeChoice(
            displayLabel: String,
            r: IdsAndNames,
            m: ScopeTier,
            ctx: String,
            n: Int,
            fCnt: Int,
        ): String {
            // For example, n=3 and fCnt=5 give "3 of your last 5 times". fCnt of 1 or less gives
            // "last time".
            val freq = if (fCnt <= 1) "last time" else "$n of your last $fCnt times"
            val body = r.joinedNames
            val field = displayLabel.lowercase()
            return when (m) {
                ScopeTier.CONTACT -> {
                    val where = ctx.ifEmpty { "this customer" }
                    "For $where you chose $field $body $freq."
                }
                ScopeTier.APP -> {
                    "From ${ctx.ifEmpty { "this app" }} you chose $field $body $freq."
                }
                ScopeTier.GLOBAL -> "You chose $field $body $freq."
            }
        }

        /** [pickLatest] under the name the activity panel's learning calls: top = its count, count = the field's saves. */
        fun pickDominant(row: JSONObject?): Placement? = pickLatest(row)

        /** Value with the highest count (ties → most recent) in a scope row. */
        fun pickLatest(row: JSONObject?): Placement? {
            val vals = row?.optJSONObject("vals") ?: return null
            var best: JSONObject? = null
            for (k in vals.keys()) {
                val o = vals.optJSONObject(k) ?: continue
                // Highest "c" wins, and ties go to the larger "at".
                if (best == null
                    || o.optInt("c") > best.optInt("c")
                    || (o.optInt("c") == best.optInt("c") && o.optLong("at") > best.optLong("at"))
                ) best = o
            }
            val ch = FormViews.parseChoice(best ?: return null) ?: return null
            val scopeMax = row.optInt("n")
            val valC = best.optInt("c")
            // Keeps the total at least the winning count, e.g. n=4 with c=6 gives 6.
            val sourceN = if (scopeMax >= valC) scopeMax else valC
            return Placement(ch, best.optInt("c"), sourceN)
        }
    }
}
