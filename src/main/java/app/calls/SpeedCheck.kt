package app.calls

import android.os.SystemClock
import app.capture.model.SessionManager
import app.ui3.Tone
import org.json.JSONArray

/**
 * How quickly Odoo answered, from the typical (median) answer time, in the order the speed check
 * page gives its advice; NO_ANSWER when no call succeeded.
 */
enum class Rating(@JvmField val label: String, @JvmField val tone: Tone) {
    FAST("Fast", Tone.Success),
    GOOD("Good", Tone.Success),
    SLOW("Slow", Tone.Warning),
    VERY_SLOW("Very slow", Tone.Danger),
    NO_ANSWER("No answer", Tone.Danger),
}

/**
 * One speed check run (CallLookupScreen mode 1): the times in ms of the calls that succeeded,
 * how many failed ([level]) and the first call's time, which includes opening the connection
 * (null when it failed).
 */
class SpeedCheck(@JvmField val timings: List<Long>, @JvmField val level: Int, @JvmField val firstCallMs: Long?) {

    /** The middle time (the upper middle of an even count), null when no call succeeded. */
    fun median(): Long? = timings.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

    fun rate(): Rating {
        val typical = median() ?: return Rating.NO_ANSWER
        return when {
            typical < 300 -> Rating.FAST
            typical < 1000 -> Rating.GOOD
            typical < 3000 -> Rating.SLOW
            else -> Rating.VERY_SLOW
        }
    }

    companion object {
        /** Asks the signed-in Odoo five tiny read-only questions (a count of users) and times each. */
        @JvmStatic
        fun run(): SpeedCheck {
            val client = SessionManager.instance.client()
            val timings = ArrayList<Long>()
            var failed = 0
            var first: Long? = null
            for (i in 0 until 5) {
                val start = SystemClock.elapsedRealtime()
                try {
                    client.callKw("res.users", "search_count", JSONArray().put(JSONArray()))
                    val ms = SystemClock.elapsedRealtime() - start
                    timings.add(ms)
                    if (i == 0) first = ms
                } catch (e: Exception) {
                    failed++
                }
            }
            return SpeedCheck(timings, failed, first)
        }
    }
}
