package app.velmelor

import app.dispatch.Constraint
import app.dispatch.JobPolicy
import app.dispatch.SchedulerConfig
import android.content.Context
import s0.Priority
import x0.Resettable
import x1.Probes
import x1.ResolveProbe
import x1.ResolveResult
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

class ResolveUtil(
    @JvmField val mode: Int,
) : ResolveProbe, Resettable<Any> {

    override fun firstCode(context: Context, message: String): Int {
        return Probes.firstCodeOf(context, message)
    }

    override fun secondCode(context: Context, message: String, firstRanFlagged: Boolean): Int {
        return Probes.secondCodeOf(context, message, firstRanFlagged)
    }

    /* Mode 2 asks the second probe first and falls back to the first one;
     * any other mode does it the other way round. */
    fun resolve(context: Context, message: String, probe: ResolveProbe): ResolveResult = when (mode) {
        2 -> {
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

    override fun get(): Any {
        val clock = androidx.emoji2.text.c_2(9)
        val policies = HashMap<Priority, JobPolicy>()
        val noFlags: Set<Constraint> = Collections.emptySet()
        policies[Priority.DEFAULT] = JobPolicy(30000L, 86400000L, noFlags)
        policies[Priority.HIGHEST] = JobPolicy(1000L, 86400000L, noFlags)
        val idleFlags: Set<Constraint> = Collections.unmodifiableSet(
            HashSet(Arrays.asList(Constraint.NETWORK_UNMETERED, Constraint.DEVICE_IDLE))
        )
        policies[Priority.VERY_LOW] = JobPolicy(86400000L, 86400000L, idleFlags)
        // Every Priority value must have a policy here. Adding a Priority value without adding a
        // policy makes this throw.
        if (policies.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return SchedulerConfig(clock, policies)
    }
}
