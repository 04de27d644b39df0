package app.ui

import android.graphics.Bitmap
import app.activity3.PlanResult
import app.activity3.ServiceContainer
import app.google.CheckLine
import app.media.MediaUtils
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftData
import outbox.DraftStore

/**
 * The IO work of SuspendAction3's bodies: [kind] 4 undoes a meeting save (the meeting the save
 * made is deleted in Odoo; a Result of the line to show), 8 keeps the capture form's draft with
 * its screenshot (true when it was stored). [completion] is the compiled form's continuation
 * slot; callers pass null.
 */
internal class BackgroundCall(
    private val a: Any?,
    private val b: Any?,
    private val c: Any?,
    private val d: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {

    constructor(services: ServiceContainer, saved: PlanResult, host: Navigator, completion: Continuation<*>?, kind: Int) :
        this(services, saved, host, null, completion, kind)

    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        4 -> runCatching {
            val saved = b as PlanResult
            (c as Navigator).getClient().call("calendar.event", "unlink", JSONArray().put(JSONArray().put(saved.count)), JSONObject(), true)
            CheckLine("Undone: the meeting #${saved.count} was deleted in Odoo.", true)
        }
        else -> {
            val store = b as DraftStore
            // The screenshot goes along as JPEG when there is one.
            val shot = (d as Bitmap?)?.let { MediaUtils.toUploadJpeg(it) }
            runCatching { store.saveDraft(c as DraftData, shot) != null }.getOrDefault(false)
        }
    }
}
