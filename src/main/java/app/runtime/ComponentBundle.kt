package app.runtime

import b.a_2 as ContextHolder
import inject.CachedProvider

/**
 * The transport runtime's component graph as NotificationUi.buildComponent wires it: the executor
 * ([runtime]), the application context ([contextHolder]), the backend registry ([backend]), the
 * event store ([syncHelper]) and the runtime itself ([components]).
 */
class ComponentBundle {
    lateinit var runtime: CachedProvider
    lateinit var contextHolder: ContextHolder
    lateinit var backend: CachedProvider
    lateinit var syncHelper: CachedProvider
    lateinit var components: CachedProvider
}
