/*
 * Launches one PageLoader coroutine in the given scope for each index, shares with them the error
 * holder, result array, lists and semaphore, and then waits for them to finish.
 */
package app.menu

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class IndexSender(
	private val indices: List<Int>,
	private val semaphore: Semaphore,
	private val jobs: CopyOnWriteArrayList<Job>,
	private val items: ArrayList<String>,
	private val scope: CoroutineScope,
	private val ref: AtomicReference<Throwable?>,
	private val array: AtomicReferenceArray<List<Any?>?>,
	private val source: RequestConfig,
	private val handler: LookupResult,
	private val limit: Int,
	private val firstList: MutableList<String>,
	private val secondList: MutableList<ModelError>
) {
	suspend fun run(): Boolean {
		// Each launch first takes a permit, suspending while none is free, and the semaphore goes
		// into the PageLoader with the rest; items[idx] must exist, or this throws.
		for (idx in indices) { semaphore.acquire(); jobs.add(scope.launch(block = PageLoader(ref, array, idx, source, items[idx], handler, limit, firstList, items, secondList, semaphore))) }
		// joinAll waits on every job in the shared list, including jobs added by other holders of
		// the list; the result is always true.
		jobs.joinAll(); return true
	}
}
