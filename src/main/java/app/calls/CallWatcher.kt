package app.calls

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.util.concurrent.Executor

/**
 * Registers the telephony listeners that feed a [CallTracker]. CallOverlayManager.stopCallMonitoring
 * unregisters them again from these fields; [telephony] stays null until [start] succeeds.
 */
class CallWatcher {
    lateinit var context: Context
    var telephony: TelephonyManager? = null

    /** The call-state callback on the default manager (Android 12 and later). */
    var callback: TelephonyCallback? = null

    /** The legacy call-state listener on the default manager. */
    var listener: PhoneStateListener? = null

    /** One call-state callback per watched SIM, with that SIM's manager. */
    var perSimCallbacks = ArrayList<Pair<TelephonyManager, Any>>()

    /** Listeners beside the call-state ones: the ringing number and each SIM's call state. */
    var extraListeners = ArrayList<Pair<TelephonyManager, Any>>()

    /**
     * Watches every SIM when [subscriptions] is null, else only those subscriptions. Returns false,
     * with nothing left registered, when the phone has no telephony or a registration is refused.
     */
    fun start(tracker: CallTracker, subscriptions: List<Int>?): Boolean {
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return false
        val main: Executor = context.mainExecutor
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (subscriptions == null) {
                    val cb = CallStateListener2(tracker)
                    tm.registerTelephonyCallback(main, cb)
                    callback = cb
                } else for (id in subscriptions) {
                    val sim = tm.createForSubscriptionId(id)
                    val cb = CallStateListener2(tracker)
                    sim.registerTelephonyCallback(main, cb)
                    perSimCallbacks.add(sim to cb)
                }
                // A TelephonyCallback gives no number; the ringing number comes from a listener.
                val ringing = RingingListener(tracker, main)
                @Suppress("DEPRECATION") tm.listen(ringing, PhoneStateListener.LISTEN_CALL_STATE)
                extraListeners.add(tm to ringing)
            } else {
                val legacy = CallStateListener3(tracker)
                @Suppress("DEPRECATION") tm.listen(legacy, PhoneStateListener.LISTEN_CALL_STATE)
                listener = legacy
            }
            // Each SIM's own call state tells SimSupport.defaultSubId which SIM the call is on.
            for (sim in SimSupport.activeSims(context)) {
                if (sim.subscriptionId < 0) continue
                val simTm = tm.createForSubscriptionId(sim.subscriptionId)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val cb = CallStateCallback(sim.subscriptionId)
                    simTm.registerTelephonyCallback(main, cb)
                    extraListeners.add(simTm to cb)
                } else {
                    val l = CallStateListener(sim.subscriptionId)
                    @Suppress("DEPRECATION") simTm.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
                    extraListeners.add(simTm to l)
                }
            }
            telephony = tm
            true
        } catch (e: SecurityException) {
            // Undo what was registered before the refusal.
            @Suppress("DEPRECATION") listener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
            for ((t, l) in extraListeners + perSimCallbacks + listOfNotNull(callback?.let { tm to it })) {
                runCatching {
                    @Suppress("DEPRECATION")
                    if (l is PhoneStateListener) t.listen(l, PhoneStateListener.LISTEN_NONE)
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) t.unregisterTelephonyCallback(l as TelephonyCallback)
                }
            }
            callback = null; listener = null
            perSimCallbacks.clear(); extraListeners.clear()
            false
        }
    }
}
