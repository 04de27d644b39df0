/*
 * ResolveUtil asks two DynamiteModule version probes, in an order set by its mode, and records
 * which one answered. As a Provider it also builds a scheduler configuration with one job policy
 * per priority. QueueEntryFactory rebuilds a QueueEntry from its short-keyed JSON form. It also
 * turns a captured chat lead into a key that groups entries from the same chat.
 */
package app.velmelor

import app.dispatch.Constraint
import app.dispatch.JobPolicy
import app.dispatch.SchedulerConfig
import android.content.Context
import app.runtime.RuntimeClock
import app.ui.FollowUpController
import com.google.android.gms.dynamite.DynamiteModule
import org.json.JSONObject
import q2.Provider
import s0.Priority
import x1.ResolveProbe
import x1.ResolveResult
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Only resolve reads mode, and only the value 2 changes the probe order.
 */
class ResolveUtil(
    @JvmField val mode: Int,
) : ResolveProbe, Provider {

    override fun firstCode(context: Context, message: String): Int {
        return DynamiteModule.getLocalVersion(context, message)
    }

    override fun secondCode(context: Context, message: String, firstRanFlagged: Boolean): Int {
        return DynamiteModule.zza(context, message, firstRanFlagged)
    }

    /* Mode 2 asks the second probe first and falls back to the first one;
     * any other mode does it the other way round. */
    fun resolve(context: Context, message: String, probe: ResolveProbe): ResolveResult = when (mode) {
        2 -> {
            // Once a probe returns nonzero, the other probe is not called. If both return 0,
            // choice is not set here. Example: the second probe gives 0 and the first gives 5, so
            // firstCode is 5 and choice is -1.
            val result = ResolveResult()
            result.secondCode = probe.secondCode(context, message, true)
            if (result.secondCode != 0) {
                result.choice = 1
            } else {
                result.firstCode = probe.firstCode(context, message)
                if (result.firstCode != 0) {
                    result.choice = -1
                }
            }
            result
        }

        else -> {
            val result = ResolveResult()
            result.firstCode = probe.firstCode(context, message)
            if (result.firstCode != 0) {
                result.choice = -1
            } else {
                result.secondCode = probe.secondCode(context, message, true)
                if (result.secondCode != 0) {
                    result.choice = 1
                }
            }
            result
        }
    }

    /**
     * Each call builds a new SchedulerConfig with its own clock and policy map.
     */
    override fun get(): Any {
        val clock = RuntimeClock(9)
        val policies = HashMap<Priority, JobPolicy>()
        val noFlags: Set<Constraint> = Collections.emptySet()
        // DEFAULT and HIGHEST share the second value and have no constraints. VERY_LOW uses one
        // value for both arguments and requires an unmetered network and an idle device.
        policies[Priority.DEFAULT] = JobPolicy(30000L, 86400000L, noFlags)
        policies[Priority.HIGHEST] = JobPolicy(1000L, 86400000L, noFlags)
        val idleFlags: Set<Constraint> = Collections.unmodifiableSet(
            HashSet(Arrays.asList(Constraint.NETWORK_UNMETERED, Constraint.DEVICE_IDLE))
        )
        policies[Priority.VERY_LOW] = JobPolicy(86400000L, 86400000L, idleFlags)
        // Throws if Priority gains a constant that has no policy above, so every priority must be
        // configured before get can succeed.
        if (policies.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return SchedulerConfig(clock, policies)
    }
}

/** The stored form of queue entries and the key that tells one chat from another. */
object QueueEntryFactory {
    /**
     * getString throws JSONException when id, key or plan is missing. The other fields fall back
     * to the opt defaults: empty string, false or 0. "inc" defaults to true. A missing or unknown
     * "act" or "st" becomes CREATE_LEAD or PENDING.
     */
    @JvmStatic
    fun parse(json: JSONObject): QueueEntry = QueueEntry(
        id = json.getString("id"),
        key = json.getString("key"),
        planId = json.getString("plan"),
        name = json.optString("name"),
        phone = json.optString("phone"),
        email = json.optString("email"),
        title = json.optString("title"),
        customerText = json.optString("ct"),
        transcript = json.optString("tr"),
        chatTitle = json.optString("chat"),
        source = json.optString("src"),
        isGroup = json.optBoolean("grp"),
        preview = json.optBoolean("prev"),
        scenario = json.optString("sc"),
        action = runCatching { QueueAction.valueOf(json.optString("act")) }
            .getOrDefault(QueueAction.CREATE_LEAD),
        include = json.optBoolean("inc", true),
        status = runCatching { QueueStatus.valueOf(json.optString("st")) }
            .getOrDefault(QueueStatus.PENDING),
        statusNote = json.optString("note"),
        createdAt = json.optLong("c"),
        updatedAt = json.optLong("u"),
        runKind = json.optString("run"),
        noteModel = json.optString("nm"),
        noteId = json.optInt("ni"),
        resultModel = json.optString("rm"),
        resultId = json.optInt("ri"),
        hasShot = json.optBoolean("shot"),
        shotNote = json.optString("sn"),
        companyId = json.optInt("co"),
    )

    /**
     * Key from the phone's last 10 digits when it has at least 8, else from the
     * name (or title) reduced to letters and digits, else from a hash of the text. [capture] is
     * a chat lead as FollowUpController's positional constructor fills it: phone in context,
     * name in lastSummary, title in service, the customer's text in chatSource.
     */
    @JvmStatic
    fun dedupKey(capture: FollowUpController): String {
        // Each `as String` cast throws ClassCastException if the field holds another type.
        // Example: "+1 (555) 123-4567" gives the 11 digits "15551234567", so the key is
        // "p:5551234567".
        val digits = (capture.context as String).filter { it.isDigit() }
        if (digits.length >= 8) {
            return "p:" + digits.takeLast(10)
        }
        val name = capture.lastSummary as String
        // A blank name falls back to the title. Example: "Ann-Marie O'Neil" becomes
        // "t:annmarieoneil", so punctuation and case differences still match.
        val compact = (if (name.isBlank()) capture.service as String else name)
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
        if (compact.length > 0) {
            return "t:" + compact
        }
        val text = (capture.chatSource as String)
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() || it == ' ' }
        // Spaces are kept, so word breaks count. The text is trimmed and cut to 60 characters
        // before String.hashCode, so texts that differ only after the 60th character share a key.
        return "x:" + text.trim().take(60).hashCode()
    }
}
