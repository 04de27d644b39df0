package app.company

import outbox.HistoryStore as InternalCrypto
import app.data.MigrationKeys
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renames a connection in one of the stores that reference it, selected by
 * [kind]; returns how many entries were changed.
 */
internal class ConnectionRenamer(
    val owner: MigrationStores,
    val args: MigrationKeys,
    val newValue: String,
    val kind: Int,
) : () -> Int {

    /**
     * Kinds 0 to 4 each pick a store, and any other value renames snapshots. Kinds 0 to 2 take the
     * old label from args.lazyKey, the rest from args.navKey. An absent store or an unchanged label
     * yields 0.
     */
    override fun invoke(): Int = when (kind) {
        // Move the conn's entry under the new key.
        0 -> { val rs = owner.connectionStore
            // Holding the store's lock keeps the load, move and save together for other holders of
            // the same lock.
            if (rs == null) 0 else synchronized(rs) {
                val root = rs.loadRoot()
                val conns = root.getJSONObject("conns")
                val from = args.lazyKey
                val rules = conns.optJSONObject(from)
                // An existing entry under the new key is never overwritten; nothing moves in that
                // case.
                if (rules == null || from == newValue || conns.has(newValue)) 0
                else { conns.put(newValue, rules); conns.remove(from); rs.save(); 1 }
            }
        }
        // The pending store's connection label.
        1 -> {
            val pq = owner.lastCreated?.let { store ->
                val from = args.lazyKey
                val o = store.readJsonObject()
                if (o.optString("c") != from || from == newValue) 0
                else { store.writeFileText(o.put("c", newValue).toString()); 1 }
            } ?: 0
            pq
        }
        // Today's counters.
        2 -> { val store = owner.today
            if (store == null) 0 else {
                val from = args.lazyKey
                val o = store.readJsonObject()
                if (o.optString("conn") != from || from == newValue) 0
                else { store.writeFileText(o.put("conn", newValue).toString()); 1 }
            }
        }
        // The conn label of the encrypted nav history.
        3 -> { val ss = owner.navPrefs
            val from = args.navKey
            var n = 0
            // A blank label on either side renames nothing, so a blank old label cannot match
            // entries that lack a conn.
            if (from.isNotEmpty() && newValue.isNotEmpty() && from != newValue) {
                for (key in listOf("nav_recents", "nav_favs")) {
                    val raw = ss.readString(key) ?: continue
                    // A corrupt blob is skipped; the remaining keys still rename.
                    val arr = try { JSONObject(InternalCrypto.decrypt(raw)) } catch (e: Exception) { continue }
                    if (arr.optString("conn") == from) {
                        val json = arr.put("conn", newValue).toString()
                        val stored = if (json.isEmpty()) "" else try {
                            InternalCrypto.encrypt(json)
                        } catch (e: Exception) {
                            // Reset the cached cipher state and retry once.
                            InternalCrypto.cachedKey = null
                            InternalCrypto.encrypt(json)
                        }
                        // Only blobs whose conn matched are rewritten; n counts them, so it is at
                        // most 2.
                        ss.putString(key, stored)
                        n++
                    }
                }
            }
            n
        }
        // The Odoo discovery profile's bound conn label.
        4 -> { val disc = owner.appsPrefs?.let { ss ->
            val from = args.navKey
            if (from.isEmpty() || from == newValue) 0 else {
                // A missing or unreadable profile leaves nothing to rename.
                val o = try { ss.readString("apps_discovery")?.let { raw -> JSONObject(raw) } } catch (e: Exception) { null }
                if (o == null || o.optString("conn") != from) 0
                else { ss.putString("apps_discovery", o.put("conn", newValue).toString()); 1 }
            }
        } ?: 0; disc }
        // Snapshot keys prefixed with the old label move under the new prefix;
        // each snapshot's identity and the order list follow.
        else -> { val ss = owner.menuCatalog
            val from = args.navKey
            var n = 0
            // The read, rename and rewrite of the snapshot file all happen under the store's lock.
            if (ss == null) n else synchronized(ss) {
                if (from != newValue) {
                    val root = ss.readJsonObject()
                    val snaps = root.optJSONObject("snaps")
                    if (snaps == null) n else {
                        val order = root.optJSONArray("order")
                        val renamedOrder = (
                            if (order == null) emptyList<String>()
                            else (0 until order.length()).map { order.optString(it) }
                        ).toMutableList()
                        // The keys are copied first because snaps is changed inside the loop.
                        snaps.keys().asSequence().toList().forEach { key ->
                            if (!key.startsWith("$from|")) return@forEach
                            // For example, old label "a" and key "a|x|1" give "b|x|1" when the new
                            // label is "b". The "|" in the prefix check keeps "ab|x" from
                            // matching.
                            val next = newValue + key.substring(from.length)
                            val value = snaps.optJSONObject(key) ?: return@forEach
                            // If the target key is taken, both snapshots stay where they are.
                            if (snaps.has(next)) return@forEach
                            snaps.put(next, value.put("identity", next))
                            snaps.remove(key)
                            n++
                            val index = renamedOrder.indexOf(key)
                            // The new key takes the old key's slot in the order; a key that was
                            // not listed is appended.
                            if (index >= 0) renamedOrder[index] = next else renamedOrder.add(next)
                        }
                        // The file is written only when something moved. It then holds just order
                        // and snaps, with duplicate order entries dropped.
                        if (n > 0) ss.writeFileText(
                            JSONObject()
                                .put("order", JSONArray(renamedOrder.distinct()))
                                .put("snaps", snaps).toString()
                        ); n
                    }
                } else n
            }
        }
    }
}
