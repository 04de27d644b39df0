package app.dispatch3

import app.calls.ActionContinuation
import app.assist.state.TextNormalizer
import app.odoo.sync.CtxActivity
import app.odoo.sync.CtxRecord
import app.filter.PostRequest
import app.ui.CaptureFormPanel
import app.address.Extraction
import kotlin.jvm.internal.FunctionReferenceImpl
import app.home.InsightsScreen
import o5.l_2
import org.json.JSONObject
import app.capture.model.ApiException
import app.odoo.sync.JsonMapper
import app.capture.model.OdooModels
import app.media.AttachmentValidator
import app.media.FileInput
import app.bubble.EdgeTabStatus

/**
 * The variants of ReferenceAdapter that no caller builds, moved here verbatim: the call-role error
 * handler, the attachment checks, the capture form's text, the insights post and the JSON error
 * handler. Any other variant gives null.
 */
class ReferenceAdapter2(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val variant: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), l_2 {

    override fun e(o: Any?): Any? {
        return when (variant) {
            0 -> {
                (receiver as CallRoleLauncher).handleError(o as Throwable?)
                // Targets with no value return Unit, so e() always yields a non-null result for
                // them.
                Unit
            }
            7 -> (receiver as AttachmentValidator).validate(o as FileInput)
            8 -> (receiver as AttachmentValidator).validate(o as FileInput)
            9 -> {
                (receiver as CaptureFormPanel).applyText(o as String)
                Unit
            }
            11 -> {
                (receiver as CaptureFormPanel).applyText(o as String)
                Unit
            }
            13 -> {
                val request = o as PostRequest
                val screen = receiver as InsightsScreen
                val host = screen.host
                w_2.o(host.scope(), null, ActionContinuation(screen, request, null, 20), 3)
                Unit
            }
            14 -> {
                (receiver as JsonMapper).handle(o as ApiException)
                Unit
            }
            else -> null
        }
    }
}
