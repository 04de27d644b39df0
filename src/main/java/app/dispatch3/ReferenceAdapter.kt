/*
 * Adapts many single-argument targets to one call form: the variant fixed at construction picks,
 * in e(), which receiver method or static function gets the cast argument. Arity, owner, name and
 * signature go only to FunctionReferenceImpl as metadata, while dispatch depends just on variant
 * and the bound receiver.
 */
package app.dispatch3

import app.home.InsightsPost as ActionContinuation
import app.assist.state.TextNormalizer
import app.calls.CallOverlayManager as CallRoleLauncher
import app.odoo.sync.CtxActivity
import app.odoo.sync.CtxRecord
import app.filter.PostRequest
import app.ui.CaptureFormPanel
import app.address.Extraction
import kotlin.jvm.internal.FunctionReferenceImpl
import app.home.InsightsScreen
import kotlinx.coroutines.launch
import o5.l_2
import org.json.JSONObject
import app.capture.model.ApiException
import app.odoo.sync.JsonMapper
import app.capture.model.OdooModels
import app.bubble.EdgeTabStatus
import app.media.AttachmentValidator
import app.media.PendingAttachment as FileInput

// One bound function reference per variant; variant picks the target that e() forwards to.
class ReferenceAdapter(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val variant: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), l_2 {

    /**
     * Binds an OdooModels receiver with arity 1; variants 16, 17, 19, 20, 22, 24, 26 and 28 record
     * the name description and any other variant records title, so variant 18 records title.
     */
    constructor(searchField: OdooModels, variant: Int) : this(
        1,
        searchField,
        OdooModels::class.java,
        when (variant) {
            16, 17, 19, 20, 22, 24, 26, 28 -> "description"
            else -> "title"
        },
        when (variant) {
            // Keep this list equal to the one above and to the matching branch in e(), or the
            // recorded name, signature and actual target stop agreeing.
            16, 17, 19, 20, 22, 24, 26, 28 -> "description(Lcom/synoria/capture/extract/Extraction;)Ljava/lang/String;"
            else -> "title(Lcom/synoria/capture/extract/Extraction;)Ljava/lang/String;"
        },
        0,
        variant,
    )

    /**
     * Each branch casts o, and the receiver where used, to the type its target expects, so a value
     * of another type throws ClassCastException; no branch catches it.
     */
    override fun e(o: Any?): Any? {
        return when (variant) {
            0 -> {
                (receiver as CallRoleLauncher).handleError(o as Throwable?)
                // Targets with no value return Unit, so e() always yields a non-null result for
                // them.
                Unit
            }
            1 -> TextNormalizer.digitsOnly(o as String)
            2 -> CtxRecord.fromJson(o as JSONObject)
            3 -> CtxRecord.fromJson(o as JSONObject)
            4 -> {
                val obj = o as JSONObject
                // getInt throws JSONException when id is missing or not numeric, so a record
                // without id fails as a whole.
                val id = obj.getInt("id")
                // Absent keys fall back to defaults: empty string for the string fields and 0 for
                // the int and long fields, while cw alone defaults to true.
                val m = obj.optString("m")
                val r = obj.optInt("r")
                val rn = obj.optString("rn")
                val s = obj.optString("s")
                val t = obj.optString("t")
                val d = obj.optString("d")
                val un = obj.optString("un")
                val ui = obj.optInt("ui")
                val c = obj.optInt("c")
                val st = obj.optString("st")
                val ct = obj.optString("ct")
                val ic = obj.optString("ic")
                val no = obj.optString("no")
                val tz = obj.optString("tz")
                val cw = obj.optBoolean("cw", true)
                val ra = obj.optLong("ra")
                // Arguments are positional, so adjacent fields of the same type such as s, t and d
                // would swap without any error if reordered.
                CtxActivity(id, m, r, rn, s, t, d, un, ui, c, st, ct, ic, no, tz, cw, ra)
            }
            // Any Number is narrowed with toLong, so 2.9 is formatted as 2.
            5 -> EdgeTabStatus.formatTime((o as Number).toLong())
            6 -> EdgeTabStatus.formatTime((o as Number).toLong())
            7 -> (receiver as AttachmentValidator).validateFile(o as FileInput)
            8 -> (receiver as AttachmentValidator).validateFile(o as FileInput)
            9 -> {
                (receiver as CaptureFormPanel).applyText(o as String)
                Unit
            }
            10 -> CaptureFormPanel.isKnownId(o as String)
            11 -> {
                (receiver as CaptureFormPanel).applyText(o as String)
                Unit
            }
            12 -> CaptureFormPanel.isKnownId(o as String)
            13 -> {
                val request = o as PostRequest
                val screen = receiver as InsightsScreen
                val host = screen.host
                // launch returns at once and the ActionContinuation runs later in the host's
                // scope, so e() returns before the request is handled.
                host.scope().launch(block = ActionContinuation(screen, request, null, 20))
                Unit
            }
            14 -> {
                (receiver as JsonMapper).handle(o as ApiException)
                Unit
            }
            // Only these variants use the bound receiver; any unlisted variant, such as 15 or 18,
            // reaches the static resolveTitle and ignores the receiver.
            16, 17, 19, 20, 22, 24, 26, 28 -> (receiver as OdooModels).captureNote(o as Extraction)
            else -> OdooModels.resolveTitle(o as Extraction)
        }
    }
}
