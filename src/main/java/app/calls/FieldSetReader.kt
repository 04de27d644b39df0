package app.calls

import app.capture.model.ApiException
import app.odoo.sync.RecordSearcher
import outbox.ErrorClassifier
import outbox.ErrorKind

/**
 * The schema read behind ActionDispatcher 0 (ItemCollector) and 16 (RecordSearcher): the field
 * names [model] has on the server, or null when this user may not read it, so selectRecord tries
 * the next model of the kind. [kind] 11 reads through RecordSearcher's session, 0 through
 * ItemCollector's gateway.
 */
class FieldSetReader(val kind: Int, val target: Any?) : (String) -> Set<String>? {
    override fun invoke(model: String): Set<String>? = try {
        if (kind == 11) (target as RecordSearcher).session.lookupKeys(model)
        else (target as ItemCollector).gateway.lookupKeys(model)
    } catch (e: ApiException) {
        // Order matters: a retryable error maps to RETRY_LATER even when its code is "LOCKED".
        val error = if (e.retryable) ErrorKind.RETRY_LATER
        else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
        else ErrorClassifier.classifyCode(e.code)
        // The searcher lets only retry and login errors through; the collector only swallows
        // errors the user has to resolve.
        if (kind == 11 && error != ErrorKind.RETRY_LATER && error != ErrorKind.NEEDS_LOGIN) null
        else if (kind != 11 && error == ErrorKind.NEEDS_USER) null
        else throw e
    }
}
