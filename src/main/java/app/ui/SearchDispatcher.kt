package app.ui

import app.calls.ResultListUpdater
import app.capture.model.IdNameRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Forwards a query to a SaveRecordJob on the navigator's scope, passing kind through as the job's
 * mode.
 */
internal class SearchDispatcher(
    val holder: Ref.ObjectRef<*>,
    val repository: Navigator,
    val kind: Int
) : ActivityHost2 {

    /**
     * Read from holder on each access: null until the user has been read, or when that read
     * failed. It throws ClassCastException if the element is another type.
     */
    override fun getClient(): IdNameRecord?
        = holder.element as IdNameRecord?

    /**
     * kind 0 and 1 pass through as they are. Any other value runs mode 2.
     */
    override fun showMessage(model: String, query: String, term: String?, callback: ResultListUpdater?) {
        when (kind) {
            0 -> repository.getScope().launch(block = SaveRecordJob(callback, repository, model, query, term, null, 0))
            1 -> repository.getScope().launch(block = SaveRecordJob(callback, repository, model, query, term, null, 1))
            else -> repository.getScope().launch(block = SaveRecordJob(callback, repository, model, query, term, null, 2))
        }
    }

    companion object {
        /**
         * The form session of a page on [host]: its searches go through the navigator, and the
         * holder gets the signed-in user once it has been read (the "mine" default).
         */
        fun forUser(host: Navigator, kind: Int): SearchDispatcher {
            val me = Ref.ObjectRef<IdNameRecord?>()
            host.getScope().launch(Dispatchers.IO) { me.element = runCatching { host.client.user() }.getOrNull() }
            return SearchDispatcher(me, host, kind)
        }
    }
}
