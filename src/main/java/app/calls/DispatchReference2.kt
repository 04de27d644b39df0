package app.calls

import app.capture.model.SessionManager
import app.capture.model.OdooConnectionManager
import app.assist.state.FactMapper
import app.dispatch.LogHelper
import app.menu2.Defaults
import app.menu2.SessionVersion
import app.odoo.sync.EvenOddCounter
import app.odoo.sync.LanguageSync
import app.odoo.sync.OdooRecordGateway
import app.settings2.CaptureHub
import app.company.CompanyContext
import app.ui.CaptureFormPanel
import app.ui.Core
import app.shortcut2.CompactSizeProvider
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The cases of [DispatchReference] that no caller builds, moved here unchanged so
 * DispatchReference compiles without the names they read.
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
                3 -> {
                    (receiver as CaptureFormPanel).overlay.openApp(Core(14))
                    return Unit
                }
                5 -> {
                    (receiver as OdooConnectionManager).persistCookies2()
                    return Unit
                }
                7 -> {
                    return CaptureHub.buildIdentity()
                }
                8 -> {
                    // Any failure reading server info returns SessionVersion.EMPTY.
                    return runCatching {
                        val versionInfo = SessionManager.fallbackInstance.state.fetchServerInfo()
                        Defaults(versionInfo.serverMajor, versionInfo.serverVersion)
                    }.getOrDefault(SessionVersion.EMPTY)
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
