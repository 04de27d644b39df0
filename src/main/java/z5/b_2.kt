package z5

import kotlin.jvm.internal.Lambda

class b_2(@JvmField val c: d) : Lambda<Unit>(1), (Throwable?) -> Unit {

    /**
     * The cause is ignored, null or not; every call goes to c.b().
     */
    override fun invoke(cause: Throwable?) {
        c.b()
    }
}
