package app.calls

import app.capture.model.SessionManager
import app.assist.state.FactMapper
import app.dispatch.LogHelper
import app.odoo.sync.EvenOddCounter
import app.odoo.sync.LanguageSync
import app.odoo.sync.OdooRecordGateway
import app.company.CompanyContext
import app.shortcut2.CompactSizeProvider
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The cases of [DispatchReference] that no caller builds and that stay out of it, moved here
 * unchanged: case 2 reads EvenOddCounter, LanguageSync and a LogHelper built from a user id, key
 * and loader, and cases 9 and above read app.shortcut2.CompactSizeProvider.valueSource; none of
 * these exists, and the lines alone do not tell what they do.
 */
class DispatchReference2(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val caseIndex: Int) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
        override fun invoke(): Any? {
            when (caseIndex) {
                2 -> {
                    val state = SessionManager.fallbackInstance.state
                    LanguageSync.sync(state)
                    val gateway = OdooRecordGateway(state, 2)
                    // Trailing slashes are trimmed, so a base URL with or without one maps to the
                    // same key.
                    val normalizedUrl = state.baseUrl.trimEnd('/')
                    val base = "$normalizedUrl|${state.db}|${state.userId}"
                    val companyId = CompanyContext.getCompanyId()
                    // The company part appears only for an id above zero. Example: base "u|d|7"
                    // with company 3 gives "u|d|7|c3|phone-v3".
                    val key = (if (companyId > 0) base.plus("|c$companyId") else base).plus("|phone-v3")
                    val loader = EvenOddCounter(gateway, ModelCatalog(23), FactMapper(23))
                    return LogHelper(state.userId, key, loader)
                }
                9 -> {
                    // Throws ClassCastException if the source returns something other than a
                    // String.
                    return CompactSizeProvider.valueSource() as String
                }
                10 -> {
                    return CompactSizeProvider.valueSource() as String
                }
                else -> {
                    return CompactSizeProvider.valueSource() as String
                }
            }
            return Unit
        }
    }
