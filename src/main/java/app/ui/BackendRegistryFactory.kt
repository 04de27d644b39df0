package app.ui

import android.content.Context
import q2.Provider

/**
 * Makes the transport's backend registry from the application context ([contextHolder]) and the
 * factory of the backends' creation contexts ([creationContexts]). [kind] is the factory's number.
 */
class BackendRegistryFactory(
    @JvmField val contextHolder: Provider,
    @JvmField val kind: Int,
    @JvmField val creationContexts: Provider,
) : x0.b_2 {
    override fun get(): Any = BackendRegistry(contextHolder.get() as Context, creationContexts)

    /** The registry: the context the backends are found with and their creation contexts. */
    class BackendRegistry(@JvmField val context: Context, @JvmField val creationContexts: Provider)
}
