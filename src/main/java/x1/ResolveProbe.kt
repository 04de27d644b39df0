package x1

import android.content.Context

/** Reads the two versions of a module that a ResolveUtil choice weighs (the local one, then the remote one). */
interface ResolveProbe {
    fun firstCode(context: Context, message: String): Int

    fun secondCode(context: Context, message: String, firstRanFlagged: Boolean): Int
}
