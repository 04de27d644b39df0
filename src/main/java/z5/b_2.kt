package z5

import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.sync.Semaphore

class b_2(@JvmField val c: Semaphore) : Lambda<Unit>(1), (Throwable?) -> Unit {

    /**
     * The cause is ignored, null or not; every call releases one permit of c.
     */
    override fun invoke(cause: Throwable?) {
        c.release()
    }
}
