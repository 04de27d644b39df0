package com.synoria.capture.habit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.activity2.DigestNotifier
import app.calls.UiTask

/** The digest alarm: posts the due digest off the main thread, then schedules the next one. */
class DigestReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread(UiTask(intent, context.applicationContext, this, pending, 8), "oqc-digest").start()
    }

    companion object {
        @JvmStatic
        fun handleReceive(intent: Intent, context: Context, receiver: DigestReceiver, pending: PendingResult) {
            try {
                DigestNotifier.onAlarm(context, intent)
                DigestNotifier.scheduleFromNow(context)
            } finally {
                pending.finish()
            }
        }
    }
}
