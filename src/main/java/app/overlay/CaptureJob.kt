package app.overlay

import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import app.calls.TaskRunnable
import app.domain2.DomainNode
import app.domain2.DomainUtils
import app.domain2.FieldDef
import kotlinx.coroutines.launch
import org.json.JSONArray
import app.ui.FormBuilder
import app.ui.FormWidget
import app.ui.OdooTask
import kotlin.jvm.internal.Ref

/**
 * kind 0 handles a captured frame. Any other kind runs a search for a relational field. What
 * source, target, secondary and tertiary hold depends on kind.
 */
class CaptureJob(
    val source: Any?,
    val target: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val kind: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            val err = p2 as String?
            val shot = p1 as Bitmap?
            val finished = source as Ref.BooleanRef
            val display = target as VirtualDisplay
            val win = secondary as Config
            val onShot = tertiary as (Any?, Any?) -> Any?
            // only the first frame is delivered
            if (!finished.element) {
                finished.element = true
                display.setSurface(null)         // stop producing more frames
                // Delivery is posted to the config's handler, not run inline on the caller's
                // thread.
                win.handler.post(TaskRunnable(onShot, shot, err, 9))
            }
            return Unit
        } else {
            val done = p2 as (Any?) -> Unit
            val q = p1 as String
            val field = source as FieldDef
            val fb = target as FormBuilder
            val node = secondary as DomainNode
            val act = tertiary as FormWidget
            // With no related model, it replies with an empty list and starts no search.
            val model = field.comodel ?: run {
                done(
                    emptyList<Any?>()
                )
                return Unit
            }
            val values = fb.fieldValues
            val cache = fb.cache
            // The domain is resolved against the current field values on every call, so each
            // search reflects the latest edits.
            val live = values.resolveDomain(node)
            val key = node.name
            val body = DomainUtils.toJson(live) as JSONArray
            cache[key]?.cancel()          // drop the previous search for this key
            // The job is stored under the node key so the next query for that key can cancel it.
            cache[key] = act.scope.launch(
                block = OdooTask(
                    act, done, model, q, body, null, 2
                )
            )
            return Unit
        }
    }
}
