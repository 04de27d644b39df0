/*
 * Wraps one SharedPreferences file and stores small values in it. These include a connection flag,
 * the Google Tasks lists, the account email and the last failure. Task lists are kept as
 * newline-joined "id<TAB>title" lines: saveLists writes them and readLists parses them back.
 * Several methods are aliases that forward to another method. Most writes use apply, which returns
 * before the disk write; setAccountEmail uses commit under a shared lock.
 */
package app.form

import android.content.Context
import android.content.SharedPreferences
import app.calls.AssistUtils
import app.tasks2.SignInError as CaptureController
import app.tasks2.FailureKind
import app.tasks2.GTaskList
import app.tasks2.GoogleTasksHelper

/** SharedPreferences wrapper (connection settings, Google Tasks lists and account, last failure). */
class PrefStore private constructor(val prefs: SharedPreferences) {
    /**
     * Mode 2 selects the private "wpa_connection" file. Any other mode goes through AssistUtils
     * with "wpg_google".
     */
    constructor(context: Context, mode: Int) : this(
        if (mode == 2) {
            context.applicationContext.getSharedPreferences("wpa_connection", Context.MODE_PRIVATE)
        } else {
            AssistUtils.getSharedPreferences(0, context, "wpg_google", "getSharedPreferences(...)")
        },
    )
    /**
     * Uses the application context so that no Activity is held by the prefs lookup.
     */
    constructor(ctx: Context, name: String) : this(ctx.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE))

    // One "id<TAB>title" line per list; malformed lines are skipped.
    fun readLists(): ArrayList<GTaskList> {
        val stored = prefs.getString("lists", "")
        val lists = ArrayList<GTaskList>()
        for (line in (stored ?: "").lines()) {
            // Example: "abc\tWork" gives GTaskList("abc", "Work"). "\tWork" has an empty id and
            // "a\tb\tc" has three parts, so both are dropped. An empty stored string yields one
            // empty line and so an empty list.
            val parts = line.split('\t').takeIf { it.size == 2 && it[0].isNotEmpty() }
            val list = parts?.let { GTaskList(it[0], it[1]) }
            if (list != null) lists.add(list)
        }
        return lists
    }

    fun readString(key: String): String? = prefs.getString(key, null)
    /** GoogleTasksPanel's name for [readLists]. */
    fun loadLists(): ArrayList<GTaskList> = readLists()

    /** [key]'s text, null when unset ([readString]); [write] stores one. */
    fun read(key: String): String? = readString(key)
    fun write(key: String, value: String) = putString2(key, value)
    /**
     * Unlike putString2, this accepts a null value.
     */
    fun putString(key: String, value: String?) { prefs.edit().putString(key, value).apply() }
    fun putString2(key: String, value: String) { prefs.edit().putString(key, value).apply() }
    fun removeKey(key: String) { prefs.edit().remove(key).apply() }

    /**
     * A null failure clears all six fail_* keys; otherwise it writes the fields plus the current
     * time. One editor and one apply keep the keys changing together.
     */
    fun saveFailure(failure: CaptureController?) {
        val editor = prefs.edit()
        if (failure == null) {
            editor.remove("fail_kind")
            editor.remove("fail_head")
            editor.remove("fail_next")
            editor.remove("fail_explain")
            editor.remove("fail_tech")
            editor.remove("fail_at")
        } else {
            editor.putString("fail_kind", (failure.kind as FailureKind).name)
            editor.putString("fail_head", failure.headline as String?)
            editor.putString("fail_next", failure.nextStep as String?)
            editor.putString("fail_explain", failure.explanation as String?)
            editor.putString("fail_tech", failure.technical as String?)
            editor.putLong("fail_at", System.currentTimeMillis())
        }
        editor.apply()
    }

    fun saveLists(lists: ArrayList<GTaskList>) {
        // Only the first 30 lists are kept, in the given order.
        prefs.edit().putString("lists", lists.take(30).joinToString("\n") { "${it.id}\t${it.title}" }).apply()
    }

    fun setConnected(connected: Boolean) { prefs.edit().putBoolean("connected", connected).apply() }

    // Switching to another account resets the chosen list and the cached lists.
    fun setAccountEmail(email: String) {
        // Holds GoogleTasksHelper.LOCK and uses commit so the account switch is on disk before
        // other holders of the lock continue. A blank email changes nothing, and the same account,
        // as judged by sameAccount, keeps the current list choice. A new account resets list_id to
        // "@default" and drops list_title and lists.
        synchronized(GoogleTasksHelper.LOCK) {
            val trimmed = email.trim()
            if (trimmed.isNotBlank()) {
                val current = prefs.getString("account_email", "")
                if (!GoogleTasksHelper.sameAccount(trimmed, current ?: "")) {
                    prefs.edit().putString("account_email", trimmed).putString("list_id", "@default").remove("list_title")
                        .remove("lists").commit()
                }
            }
        }
    }
    // TaskSyncContinuation's names for the list cache and the signed-in flag.
    fun saveTaskLists(lists: ArrayList<GTaskList>) = saveLists(lists)
    fun setSignedIn(signedIn: Boolean) = setConnected(signedIn)
    fun cachedTaskLists(): ArrayList<GTaskList> = readLists()
}
