package app.ui

import android.graphics.Bitmap
import app.activity3.PlanResult
import app.activity3.ServiceContainer
import app.google.CheckLine
import app.fields.FieldList
import app.media.MediaUtils
import app.odoo.DiffLoader
import app.odoo.RecordTarget
import app.stats.UsageLog
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftData
import outbox.DraftStore

/**
 * The IO work of SuspendAction3's bodies: [kind] 4 undoes a meeting save (the meeting the save
 * made is deleted in Odoo; a Result of the line to show), 8 keeps the capture form's draft with
 * its screenshot (true when it was stored), 7 reads the diff of the change [c] to the record [b]
 * with the loader [a] (a Result of its rows), 9 shows the items [c] in the field list [b] with [d]
 * marked (on Main), 11 counts a use of the Today item [b] under the label [a], then runs [c]. [completion] is the compiled form's continuation
 * slot; callers pass null.
 */
@Suppress("UNCHECKED_CAST")
internal class BackgroundCall(
    private val a: Any?,
    private val b: Any?,
    private val c: Any?,
    private val d: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {

    constructor(a: Any?, b: Any?, c: Any?, completion: Continuation<*>?, kind: Int) :
        this(a, b, c, null, completion, kind)

    constructor(services: ServiceContainer, saved: PlanResult, host: Navigator, completion: Continuation<*>?, kind: Int) :
        this(services, saved, host, null, completion, kind)

    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        4 -> runCatching {
            val saved = b as PlanResult
            (c as Navigator).getClient().call("calendar.event", "unlink", JSONArray().put(JSONArray().put(saved.count)), JSONObject(), true)
            CheckLine("Undone: the meeting #${saved.count} was deleted in Odoo.", true)
        }
        7 -> runCatching { (a as DiffLoader).load(b as RecordTarget, c as Map<*, *>) }
        9 -> (b as FieldList).show(c as List<*>, d)
        11 -> {
            (b as UsageLog).record(a as String)
            (c as () -> Unit)()
        }
        else -> {
            val store = b as DraftStore
            // The screenshot goes along as JPEG when there is one.
            val shot = (d as Bitmap?)?.let { MediaUtils.toUploadJpeg(it) }
            runCatching { store.saveDraft(c as DraftData, shot) != null }.getOrDefault(false)
        }
    }
}
