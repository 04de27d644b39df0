package app.util

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal object CoroutineContexts {

    // An empty context leaves the element as it is; otherwise the context is folded onto it.
    fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
        if (context === EmptyCoroutineContext) return element
        return element + context
    }
    /**
     * Removing the element's own key leaves an empty context. Any other key leaves the element
     * unchanged.
     */
    fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext = if (element.key == key) EmptyCoroutineContext else element
}
