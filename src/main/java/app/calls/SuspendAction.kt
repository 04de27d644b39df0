@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.calls

import app.calendar.CalendarInfo2 as CalendarInfo
import app.calendar.CalendarEventSpec as EventDraft
import app.calendar.InsertFailed
import app.calendar.InsertNeedsAction
import app.calendar.Inserted
import app.core.CalendarWriter
import app.provider.CalendarProvider
import app.storage.FileStore
import app.ui3.Tone
import app.ui.CalendarSettingsScreen
import app.util.IdSource
import java.io.Serializable
import java.time.LocalDateTime
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body shared by several screens; [kind] selects which background action runs.
 */
internal class SuspendAction private constructor(
    val kind: Int,
    var holder: Any?,
    val instance: Any?,
    val payload: Any?,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), (CoroutineScope, Continuation<Any?>) -> Any? {

    constructor(instance: Any?, payload: Any?, completion: Continuation<*>?, kind: Int) :
        this(kind, null, instance, payload, completion)

    constructor(holder: Any?, instance: Any?, payload: Any?, completion: Continuation<*>?, kind: Int) :
        this(kind, holder, instance, payload, completion)

    constructor(payload: String, instance: Serializable, completion: Continuation<*>?, kind: Int) :
        this(kind, null, instance, payload, completion)

    /**
     * Kinds 4 and 23 return before the holder is overwritten, because their bodies read the holder
     * they were built with (a ChatterTarget or a result callback). Every other kind gets the scope
     * as its holder.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val action = when (kind) {
            // These two keep the holder they were built with instead of the scope.
            4, 23 -> return SuspendAction(holder, instance, payload, completion, kind) as Continuation<Unit>
            // Kinds 5 and 6 go through the String/Serializable constructor, so a payload that is
            // not a String fails the cast here, before the body runs.
            5, 6 -> SuspendAction(payload as String, instance as Serializable, completion, kind)
            else -> SuspendAction(instance, payload, completion, kind)
        }
        // Reached for every kind except 4 and 23. Storing the scope in a holder that kind 4 or 23
        // reads as a target or callback would make its cast fail.
        action.holder = value
        return action as Continuation<Unit>
    }

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        // This rethrows a failure handed in on resumption. The bodies never suspend, and invoke
        // always passes success, so in practice the body runs straight through.
        outcome.getOrThrow()
        // Each kind returns its own shape, and callers must match it. Most kinds wrap their work
        // in runCatching and return the Result. Kinds 1, 5, 6, 7, 12, 16, 21 and 25 return the
        // value or null on failure. Kinds 3 and 15 turn every failure into a message.
        return when (kind) {
            3 -> {
                val screen = instance as CalendarSettingsScreen
                val calendar = payload as CalendarInfo
                runCatching {
                    val context = screen.context()
                    val appContext = context.applicationContext
                    val provider = CalendarProvider(appContext, 1)
                    val store = FileStore(appContext.filesDir, 2)
                    val writer = CalendarWriter(provider, store, IdSource(24))
                    // The test event is always placed tomorrow at 10:00:00.000 local time and ends
                    // at 10:15. A check run at 23:30 still lands on the next day at 10:00.
                    val start = LocalDateTime.now().plusDays(1L).withHour(10).withMinute(0).withSecond(0)
                        .withNano(0)
                    val end = start.plusMinutes(15L)
                    val draft = EventDraft(
                        calendar.id, "Odoo Quick Capture test (safe to delete)", start, end, false, "",
                        "Created by the calendar check. Removed again at once.", emptyList(), emptyList(),
                        calendar.accountName
                    )
                    // The sync id is unique per millisecond. Two checks started in the same
                    // millisecond would share it.
                    val inserted = writer.insert("selftest-" + System.currentTimeMillis(), draft, true)
                    when (inserted) {
                        is Inserted -> {
                            val eventId = inserted.eventId
                            // Read the event back to prove the calendar kept it, then remove it.
                            val stored = try {
                                (writer.provider as CalendarProvider).read(eventId)
                            } catch (e: Exception) {
                                null
                            }
                            // If this delete throws, getOrElse reports the whole check as "Does
                            // not work", even though the insert succeeded.
                            writer.delete(inserted.eventId, true)
                            if (stored != null) {
                                Pair(
                                    Tone.Success,
                                    "Works: an event was written to \"" + calendar.name +
                                        "\", read back and removed again." + (if (calendar.isGoogle())
                                        " Android syncs this calendar with Google."
                                    else
                                        " This is not a Google calendar, so Google Calendar will not see it.")
                                )
                            } else {
                                Pair(
                                    Tone.Danger,
                                    "The calendar accepted the event but did not keep it. Check the calendar permission and account."
                                )
                            }
                        }
                        is InsertFailed -> Pair(Tone.Danger, "Does not work: " + inserted.message)
                        is InsertNeedsAction -> Pair(Tone.Warning, inserted.messages.first())
                        else -> Pair(Tone.Warning, "The calendar did not add the test event.")
                    }
                }.getOrElse { e -> Pair(Tone.Danger, "Does not work: " + e.message) }
            }
            else -> Unit
        }
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        val action = create(scope, completion) as SuspendAction
        // For kind 23 the callback's effect is all that matters, so the body's value is discarded
        // and Unit returned.
        if (kind == 23) {
            action.invokeSuspend(Result.success(Unit))
            return Unit
        }
        return action.invokeSuspend(Result.success(Unit))
    }
}
