/*
 * Holds three untyped slots and a kind code whose meaning depends on which constructor filled
 * them, and each method casts the slots to the types it needs. With kind 4 the slots are a
 * two-thread executor, a main-looper handler and a bitmap cache that loadImage reads. get() builds
 * an object from the slots, and j() logs an event, stores it and then calls the scheduler.
 */
package app.runtime

import app.dispatch.k_2
import q2.Provider as l_2
import app.dispatch.o_2
import app.calls.UiTask
import q2.Provider as y0
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import app.runtime.RuntimeClock as c_2
import com.synoria.capture.service.OverlayService
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.ui3.OverlaySheet
import app.media.MessageSource
import app.media.MessageTarget
import q2.Provider as u_2
import calendar.sync.BitmapCache
import app.bubble.ActionHandler
import app.bubble.Listener

class ComponentFactory(
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val tertiary: Any?,
    @JvmField val kind: Int,
) : x0.b_2, c1.b_2 {
    /** buildDomain's third part (the unassigned-activity domain), under the name LeadImportTask reads. */
    @JvmField val domain: Any? = tertiary

    /**
     * These constructors tag their slot layouts with kinds 1, 6, 5 and 4; the order varies, so the
     * overlay one puts the action handler first and the new sheet last.
     */
    constructor(source: MessageSource, target: MessageTarget, message: String) : this(source, target, message, 1)
    constructor(service: OverlayService, actionHandler: ActionHandler, listener: Listener) : this(actionHandler, listener, OverlaySheet(service), 6)
    constructor(task: Runnable) : this(task, CopyOnWriteArrayList<Any?>(), HashMap<Any?, Any?>(), 5)
    /**
     * Only this constructor gives loadImage the executor and cache it casts to; other kinds throw
     * ClassCastException there.
     */
    constructor() : this(Executors.newFixedThreadPool(2), Handler(Looper.getMainLooper()), BitmapCache(6291456), 4)

    // Shows a cached bitmap at once, otherwise clears the view and loads it on the executor.
    fun loadImage(key: String, view: ImageView, loader: o5.a_2?) {
        // The tag is set before the cache lookup, so the view carries the key of its latest
        // request even while a load for it runs on the executor.
        view.tag = key
        val bitmap = (tertiary as BitmapCache).get(key) as Bitmap?
        if (bitmap != null) {
            view.setImageBitmap(bitmap)
            return
        }
        // Clearing keeps the view from showing an older image until the background load completes.
        view.setImageDrawable(null)

        (primary as ExecutorService).execute(UiTask(this, key, loader, view, 10))
    }

    /**
     * Kind 0 combines two clocks and three provider results into h_2; every other kind takes the
     * else branch and reads its three slots as providers.
     */
    override fun get(): Any? {
        return when (kind) {
            0 -> {
                val first = c_2(9)
                val second = c_2(8)
                val fromPrimary = (primary as y0).get() as z0.b_2
                val fromSecondary = (secondary as l_2).get() as k_2
                val fromTertiary = (tertiary as o_2).get() as o_2
                h_2(first, second, fromPrimary, fromSecondary, fromTertiary)
            }
            else -> {
                a1.d((primary as z4.a_2).get() as Context, (secondary as z4.a_2).get() as b1.c_2, (tertiary as u_2).get() as a1.b_2, 0)
            }
        }
    }

    /**
     * Expects the slots to hold the scheduler, destination and event, in that order.
     */
    override fun j(): Any? {
        val scheduler = primary as z0.a_2
        val destination = secondary as b_2
        val event = tertiary as a_2
        val store = scheduler.d as b1.i_2
        val priority = destination.c
        val name = event.a
        val backend = destination.a
        // The tag joins to TransportRuntime.SQLiteEventStore.
        Log.d("TransportRuntime.".plus("SQLiteEventStore"), "Storing event with priority=" + priority + ", name=" + name + " for destination " + backend)
        // Scheduling below runs only after this write returns; the result is cast to Long and
        // dropped, so a non-Long result throws.
        store.c(a1.d(store, destination, event, 6)) as Long
        scheduler.a.I(destination, 1, false)
        // Always null, so callers get no stored id back.
        return null
    }
}
