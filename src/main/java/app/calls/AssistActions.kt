/*
 * Bundles several callbacks behind one function object. The constructor's kind picks the branch
 * that invoke runs, and value is cast to the type that branch expects, so a kind paired with the
 * wrong value throws ClassCastException. The branches find a single phone number for a chat name
 * in the device contacts, hide the task and capture the screen after a delay, report a side-rail
 * outcome, and store the capture mode chosen in setup. Others queue parsed chat text, add a
 * focused record after a delay, save the reminder setting and reschedule, and load or clear the
 * record cache on connection events. Only kind 0 returns data, a number or null; every other
 * branch returns Unit.
 */
package app.calls

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.Toast
import app.dispatch.AppServices
import app.capture.actions.ActionHelper
import app.capture.actions.ActionLauncher
import app.capture.model.Mode
import app.odoo.sync.NamePair
import app.overlay2.OverlayUtils
import app.overlay2.RailOutcome
import app.reminder.ReminderScheduler
import app.ui.CacheManager
import app.ui.OptionsBlock
import app.ui.SetupMode
import app.util.extractDigits
import app.util.normalizeText
import com.synoria.capture.assist.AssistPrefs
import com.synoria.capture.assist.AssistResult
import com.synoria.capture.assist.CaptureMode
import com.synoria.capture.service.OverlayService
import outbox.AppContainer

class AssistActions(
                val context: Context,
                private val kind: Int) : (Any?) -> Any? {
            override fun invoke(value: Any?): Any? {
                when (kind) {
                    0 -> {
                        val chatName = value as String
                        val contacts = mutableListOf<NamePair>()
                        // Only the first normalized token of at least two characters feeds the
                        // contacts LIKE query. If there is no such token, or the cursor is null,
                        // contacts stays empty and the branch ends in null.
                        val firstToken = chatName.normalizeText().split(' ').firstOrNull { it.length >= 2 }
                        if (firstToken != null) {
                            val cursor = context.contentResolver.query(
                                Phone.CONTENT_URI,
                                arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER),
                                "${Phone.DISPLAY_NAME} LIKE ?",
                                arrayOf("%$firstToken%"),
                                null
                            )
                            cursor?.use {
                                while (it.moveToNext()) {
                                    // At most 60 rows are read, so a contact with the exact name
                                    // is missed if it comes after the 60th LIKE match.
                                    if (contacts.size >= 60) break
                                    contacts.add(NamePair(it.getString(0).orEmpty(), it.getString(1).orEmpty()))
                                }
                            }
                        }
                        val key = chatName.normalizeText()
                        if (key.length < 2) return null
                        // A contact counts only if its normalized name equals the whole normalized
                        // chat name and its extractDigits result has at least 7 characters.
                        val sameNameNumbers = contacts.filter { it.first.normalizeText() == key && it.second.extractDigits().length >= 7 }
                        if (sameNameNumbers.isEmpty()) return null
                        // Two counted contacts with different extractDigits results make the match
                        // ambiguous and give null, while the same number saved twice still counts
                        // as one.
                        val uniqueNumbers = sameNameNumbers.map { it.second.extractDigits() }.distinct()
                        if (uniqueNumbers.size != 1) return null
                        // The number is returned as stored in the contact, not as its
                        // extractDigits result.
                        return sameNameNumbers.first().second
                    }
                    1 -> {
                        val service = value as OverlayService
                        // Walk the ContextWrapper chain to find the hosting Activity.
                        var ctx = context
                        var act: Activity? = null
                        while (ctx is ContextWrapper) {
                            if (ctx is Activity) { act = ctx; break }
                            ctx = ctx.baseContext
                        }
                        // If no Activity is found in the chain, act stays null and nothing is
                        // moved back, but the toast and the delayed capture still happen.
                        act?.moveTaskToBack(true)
                        Toast.makeText(
                            context,
                            "Open the screen you want to scan. Capturing in 5 seconds.",
                            Toast.LENGTH_LONG
                        ).show()
                        // The capture runs 5000 ms later on the main looper, in line with the
                        // toast text; the Handler is not kept, so nothing here can cancel it.
                        Handler(Looper.getMainLooper()).postDelayed({ service.captureFull(null) }, 5000L)
                        return Unit
                    }
                    2 -> {
                        val outcome = value as RailOutcome
                        val gap = outcome.gap
                        // A gap's message wins over outcome.message, and the settings screen opens
                        // only when there is a gap.
                        val message = if (gap != null) gap.message else outcome.message ?: "The side rail is on."
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        if (gap != null) OverlayUtils.openSettings(context, gap)
                        return Unit
                    }
                    3 -> {
                        val newMode = value as SetupMode
                        var next = AssistPrefs.mode(context)
                        // SCREEN_SHARE always stores SCREEN_SHARING. Any other setup mode keeps
                        // the stored mode, unless that was SCREEN_SHARING, which falls back to
                        // AUTO.
                        if (newMode == SetupMode.SCREEN_SHARE) next = CaptureMode.SCREEN_SHARING
                        else if (next == CaptureMode.SCREEN_SHARING) next = CaptureMode.AUTO
                        AssistPrefs.setMode(context, next)
                        return Unit
                    }
                    4 -> {
                        val ar = value as AssistResult
                        val parsed = ar.parsed
                        val bitmap = ar.screenshot
                        // The screenshot is recycled before the parsed text is even checked, so
                        // nothing after this line may read or draw it.
                        bitmap?.recycle()
                        if (parsed == null || parsed.text.isBlank()) {
                            ActionHelper.showMessage(context, ar.problem ?: "No chat text was found on this screen.")
                            return Unit
                        }
                        // The name falls back to the first parsed name. The reference falls back
                        // to the chat phone when the name is blank, and the text is cut to 3000
                        // characters before queueing.
                        val name = parsed.chatName.ifBlank { parsed.names.firstOrNull() ?: "" }
                        val phone = parsed.chatPhone
                        val reference = name.ifBlank { parsed.chatPhone }
                        val app = ar.appLabel.ifBlank { "Chat" }
                        // Any exception from the queue becomes the fixed failure text, so a
                        // message is always shown.
                        val result = runCatching {
                            AppContainer.queue().enqueue(
                                OptionsBlock(
                                    partner = name,
                                    phone = phone,
                                    chatText = parsed.text.take(3000),
                                    reference = reference,
                                    sourceApp = app
                                )
                            ).message
                        }.getOrDefault("Could not add the chat to the queue.")
                        ActionHelper.showMessage(context, result)
                        return Unit
                    }
                    5 -> {
                        // The cast only checks the argument's type. The record is added 450 ms
                        // later on ActionLauncher.mainHandler.
                        value as OverlayService
                        ActionLauncher.mainHandler.postDelayed(
                            { FocusedRecordQueue.addFocusedRecord(context) },
                            450L
                        )
                        return Unit
                    }
                    6 -> {
                        val r5d = value as Boolean
                        // AppServices is initialized with this context before its preference store
                        // is used, and the value is written before the alarm is rescheduled.
                        AppServices.instance.init(context)
                        AppServices.prefStore().putBoolean("r5d_reminders", r5d)
                        ReminderScheduler.rescheduleAlarm(context)
                        return Unit
                    }
                    else -> {
                        // Every kind outside 0 to 6 lands here, so its value must be a Mode.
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
