package app.calls

import android.content.Context
import app.dispatch.AppServices
import app.capture.model.Mode
import app.reminder.ReminderScheduler
import app.ui.CacheManager

/**
 * Function object whose behaviour is picked by kind. Each kind casts value to its own type, so
 * passing the wrong type throws ClassCastException.
 */
class AssistActions(
                val context: Context,
                private val kind: Int) : (Any?) -> Any? {
            override fun invoke(value: Any?): Any? {
                when (kind) {
                    6 -> {
                        val r5d = value as Boolean
                        // Services are initialised before prefStore is read.
                        AppServices.instance.init(context)
                        AppServices.prefStore().putBoolean("r5d_reminders", r5d)
                        ReminderScheduler.rescheduleAlarm(context)
                        return Unit
                    }
                    else -> {
                        val event = value as Mode
                        val cm = CacheManager
                        // Ordinal 0 (connected) loads the record cache, ignoring failures; 1 and 3
                        // (disconnected, session changed) clear it; other ordinals do nothing.
                        when (event.ordinal) {
                            0 -> runCatching { cm.getRecordCache(context).load() }
                            1, 3 -> cm.getRecordCache(context).clear()
                        }
                        return Unit
                    }
                }
            }
        }
