/*
 * Runs one of two deferred jobs chosen by kind. Kind 0 waits 400 ms, then writes a CacheManager's
 * entries to its source as JSON, but only while the generation counter still equals arg, so a
 * write scheduled before a later bump is skipped. Any other kind shrinks a BottomSheetLayout to
 * arg pixels when it is taller and gives its scroll view the remaining space.
 */
package app.ui

import app.ui3.BottomSheetLayout
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Deferred work selected by [kind]: saves a [CacheManager]'s entries, or caps a [BottomSheetLayout]'s height. */
internal class DelayedRunnable(
    private val target: Any,
    private val arg: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val me = target as CacheManager
                val my = arg
                try {
                    Thread.sleep(400)
                    me.load()
                    synchronized(me.lock) {
                        val nowGen = me.generation.get()
                        // The check and the write both happen under the manager's lock. Each saved
                        // entry holds its key, row, notes, acts and creation time, and the file
                        // wraps them with version 1 and the connection.
                        if (nowGen == my) {
                            val out = JSONArray()
                            for ((k, v) in me.entries.entries.toList()) {
                                val e = v as RecordRow
                                out.put(JSONObject().put("k", k).put("r", e.row).put("n", JSONArray(e.notes)).put("a", JSONArray(e.acts)).put("t", e.createdAt))
                            }
                            me.source?.writeFileText(JSONObject().put("v", 1).put("o", me.connection).put("e", out).toString())
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    // loaded is reset whether the write ran, was skipped or failed.
                    me.loaded = false
                }
            }

            else -> {
                val me = target as BottomSheetLayout
                val peek = arg
                if (me.height > peek) {
                    val lp = me.layoutParams as FrameLayout.LayoutParams
                    lp.height = peek
                    me.layoutParams = lp
                    // Height 0 with weight 1 lets the scroll view fill whatever the capped sheet
                    // has left.
                    me.scroll.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
                }
            }
        }
    }
}
