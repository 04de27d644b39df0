package app.ui

import app.capture.model.OdooErrors
import app.capture.model.OdooModels
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The account page's server calls, run off the main thread with the outcome shown on the page:
 * 0 checks which record types this Odoo supports, 1 disconnects, any other kind tests the
 * connection.
 */
internal class ConnectionCheckCoroutine(
    private val owner: OdooAccountPage,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val store = SessionManager.getStore()
        when (kind) {
            0 -> {
                val result = withContext(Dispatchers.IO) { runCatching { store.loadModelFields(ArrayList(OdooModels.allModels())) } }
                result.onSuccess { rows ->
                    val off = rows.filter { !it.available }
                    val partial = rows.filter { it.available && (it.missing.isNotEmpty() || it.mismatched.isNotEmpty()) }
                    val lines = off.map { "${it.label}: ${it.reason ?: "not available"}" } +
                        partial.map { "${it.label}: fields missing or different (" + (it.missing + it.mismatched).joinToString() + ")" }
                    owner.showResult(
                        if (lines.isEmpty()) "All ${rows.size} record types work with this Odoo." else lines.joinToString("\n"),
                        off.isEmpty() && partial.isEmpty(),
                    )
                }.onFailure { owner.showResult(OdooErrors.describeText(it), false) }
            }
            1 -> {
                val result = withContext(Dispatchers.IO) { runCatching { store.logout() } }
                result.onSuccess { owner.showResult("Disconnected. Nothing was deleted in Odoo.", null) }
                    .onFailure { owner.showResult(OdooErrors.describeText(it), false) }
                owner.refreshUi()
            }
            else -> {
                val result = withContext(Dispatchers.IO) { runCatching { store.fetchUserInfo() } }
                result.onSuccess { owner.showResult("Connected as ${it.userName} to ${it.db} (Odoo ${it.serverVersion}).", true) }
                    .onFailure { owner.showResult(OdooErrors.describeText(it), false) }
            }
        }
    }
}
