package app.dispatch3

import app.calls.ActionContinuation
import app.assist.state.TextNormalizer
import app.odoo.sync.CtxActivity
import app.odoo.sync.CtxRecord
import app.filter.PostRequest
import app.address.Extraction
import kotlin.jvm.internal.FunctionReferenceImpl
import app.home.InsightsScreen
import o5.l_2
import org.json.JSONObject
import app.capture.model.ApiException
import app.odoo.sync.JsonMapper
import app.capture.model.OdooModels
import app.bubble.EdgeTabStatus

/**
 * The variants of ReferenceAdapter that no caller builds, moved here verbatim: the insights post
 * (PostRequest, InsightsScreen's host scope, w_2 and ActionContinuation 20 exist nowhere) and the
 * JSON error handler (JsonMapper exists nowhere). Any other variant gives null.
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
