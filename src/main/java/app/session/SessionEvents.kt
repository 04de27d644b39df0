package app.session

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners told when the Odoo session ends or changes, so caches tied to it reset. */
object SessionEvents {
    @JvmField val listeners: MutableList<() -> Unit> = CopyOnWriteArrayList()
}
