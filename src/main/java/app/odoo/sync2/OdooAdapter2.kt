package app.odoo.sync2

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.os.BaseBundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.b0_2
import androidx.fragment.app.o_2
import androidx.fragment.app.u_2
import androidx.fragment.app.y_2

import app.util.yf

import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.mlkit.common.internal.MlKitComponentDiscoveryService

import app.view.p_2

import text.font.i2_2
import text.font.n_2

import app.odoo.sync2.b_2

import java.util.concurrent.CopyOnWriteArrayList

import odoo.AppThreads

import org.json.JSONException

/**
 * OdooAdapter's library-side meanings (no app caller): fragment results, component discovery,
 * event store clean-up, cascading menu hover, sign-in storage.
 *
 * Each method casts target to the one type it needs, so a method is only valid on an instance
 * built around that kind of target; calling it on any other kind throws ClassCastException.
 */
class OdooAdapter2 : c1.b_2<Any?>, androidx.activity.result.c_2<Any?>, x0.b_2<Any?>, i2_2, f.l_2, n_2,
    h2.g_2<Any?>, h2.f_2 {

    @JvmField
    var target: Any? = null

    constructor(target: Any?) {
        this.target = target
    }

    constructor(context: Context, kind: Int) {
        when (kind) {
            2 -> target = AppThreads.shared.forContext(context)
            15 -> target = context.applicationContext.getSharedPreferences("wpd_smart", 0)
            else -> {
                // Any kind other than 2 or 15 wraps the storage.
                val storage = b_2.a(context)
                target = storage
                storage.b()
                val account = storage.d("defaultGoogleSignInAccount")
                if (!TextUtils.isEmpty(account)) {
                    val options = storage.d(b_2.f("googleSignInOptions", account))
                    if (options != null) {
                        // Stored options that fail to parse as JSON are ignored, so construction
                        // never fails on them.
                        try {
                            GoogleSignInOptions.b(options)
                        } catch (e: JSONException) {
                        }
                    }
                }
            }
        }
    }


    override fun a(result: Any?) {
        val v = result as androidx.activity.result.b_2
        val manager = target as b0_2
        // A result with no recorded request is logged and dropped.
        val pollFirst = manager.C.pollFirst() as y_2?
        if (pollFirst == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val str = pollFirst.b
        val i10 = pollFirst.c
        val fragment = manager.c.p(str)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $str")
            return
        }
        // The result goes to the fragment recorded with the request, together with its request
        // code.
        fragment.t(i10, v.b, v.c)
    }

    /**
     * Reads the metadata of MlKitComponentDiscoveryService. A missing PackageManager, missing
     * service info or unknown package each lead to an empty list instead of an exception.
     */
    fun discoverRegistrars(): ArrayList<k2.c_2> {
        val arrayList = ArrayList<k2.c_2>()
        val context = target as Context
        var bundle: BaseBundle? = null
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.")
            } else {
                @Suppress("DEPRECATION")
                val componentInfo: ServiceInfo? = packageManager.getServiceInfo(
                    ComponentName(context, MlKitComponentDiscoveryService::class.java),
                    PackageManager.GET_META_DATA
                )
                if (componentInfo == null) {
                    Log.w(
                        "ComponentDiscovery",
                        "${MlKitComponentDiscoveryService::class.java} has no service info."
                    )
                } else {
                    bundle = componentInfo.metaData
                }
            }
        } catch (_: PackageManager.NameNotFoundException) {
            Log.w("ComponentDiscovery", "Application info not found.")
        }
        val registrar: List<String>
        if (bundle == null) {
            Log.w(
                "ComponentDiscovery",
                "Could not retrieve metadata, returning empty list of registrars."
            )
            registrar = emptyList()
        } else {
            val names = ArrayList<String>()
            registrar = names
            // An entry counts only when its value equals the registrar string and its key has the
            // components prefix; other metadata is skipped.
            for (key in bundle.keySet()) {
                @Suppress("DEPRECATION")
                if ("com.google.firebase.components.ComponentRegistrar" == bundle.get(key)
                    && key.startsWith("com.google.firebase.components:")
                ) {
                    // Keeps the part after the 31-character prefix
                    // "com.google.firebase.components:"; for example
                    // "com.google.firebase.components:com.example.Reg" gives "com.example.Reg".
                    names.add(key.substring(31))
                }
            }
        }
        registrar.forEach { classStartsWith -> arrayList.add(k2.c_2(0, classStartsWith)) }
        return arrayList
    }

    override fun get(): Any? {
        val context = (target as z4.a_2<*>).get() as Context
        return b1.l_2(4, context, "com.google.android.datatransport.events")
    }

    override fun j(): Any? {
        val eventStorage = target as b1.i_2
        // Rows with timestamp_ms strictly below the cutoff are deleted. If c.g() gives 1,000,000
        // and e.d is 600,000, rows before 400,000 go.
        val jG = eventStorage.c.g() - eventStorage.e.d
        val quSQLiteStore: SQLiteDatabase = eventStorage.a()
        quSQLiteStore.beginTransaction()
        val jIntValue: Int
        try {
            jIntValue = quSQLiteStore.delete(
                "events",
                "timestamp_ms < ?",
                arrayOf(jG.toString())
            )
            quSQLiteStore.setTransactionSuccessful()
        } finally {
            quSQLiteStore.endTransaction()
        }
        // Returns the number of rows deleted.
        return jIntValue
    }

    /**
     * Removes only callbacks posted with fVar as the token, which leaves other menus' callbacks
     * alone.
     */
    override fun k(fVar: f.n_2, menuItem: MenuItem) {
        (target as f.h_2).g_3.removeCallbacksAndMessages(fVar)
    }

    override fun m(result: Any?) {
        val a = target as OdooAdapter2
        (a.target as h2.j_2).a.i()
    }

    override fun n(fVar: f.n_2, item: p_2) {
        val popup = target as f.h_2
        val handler = popup.g_3
        // Every earlier pending callback is dropped, so only the most recently hovered menu can
        // fire.
        handler.removeCallbacksAndMessages(null)
        val infos = popup.i
        val size = infos.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (fVar === (infos[index] as f.g_2).b) {
                break
            }
            index++
        }
        // A menu that is no longer in the list gets no delayed callback. The callback is posted
        // with fVar as its token so k() can cancel just that menu's pending callbacks.
        if (index == -1) {
            return
        }
        // Moves to the entry after fVar; next is null when fVar is the last one.
        index++
        val next = if (index < infos.size) infos[index] as f.g_2 else null
        // The next menu in the cascade reacts only after a short hover delay.
        handler.postAtTime(yf(this, next, item, fVar), fVar, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Returns true as soon as one provider handles the item; the rest are not asked.
     */
    override fun o(fVar: f.n_2, menuItem: MenuItem): Boolean {
        val listener = (target as ActionMenuView).A
        if (listener != null) {
            val providers = ((listener as OdooAdapter2).target as Toolbar).H.d as CopyOnWriteArrayList<u_2>
            for (provider in providers) {
                if (provider.a.o()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A failure is passed on as an empty list.
     */
    override fun onFailure(e: Exception) {
        (target as u5.h_2).g(emptyList<Any>())
    }

    override fun s(v1: f.n_2) {
        val v = (target as ActionMenuView).v
        if (v != null) {
            v.s(v1)
        }
    }

    @Synchronized
    fun clearStorage() {
        val storage = target as b_2
        val lock = storage.a
        lock.lock()
        try {
            // apply() writes asynchronously, so the file may still hold old values for a short
            // time after this returns.
            storage.b.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    fun notifyFragments() {
        (target as o_2).e.M()
    }

    companion object {

        @JvmField
        var instance: OdooAdapter2? = null

        @JvmStatic
        fun getInstance(context: Context): OdooAdapter2 {
            // The singleton holds the application context, never the caller's.
            val applicationContext = context.applicationContext
            // The check and the assignment share the class lock, so at most one instance is
            // created.
            synchronized(OdooAdapter2::class.java) {
                var adapter = instance
                if (adapter == null) {
                    adapter = OdooAdapter2(applicationContext, 0)
                    instance = adapter
                }
                return adapter
            }
        }

    }
}
