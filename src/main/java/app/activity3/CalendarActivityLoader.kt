/*
 * Builds one list per call and leaves it in resultRef.element for the caller to read. Kind 0
 * searches calendar events that overlap a window from 14 days before to 60 days after nowMillis.
 * It then resolves partner, alarm and event-type names and recurrence rules, and turns each row
 * into an event with parseEvent. Any other kind reads up to 100 activity-tagged messages that the
 * user's partner wrote in the past 30 days, and turns each one into a DoneActivity. The two
 * constructors take the same values in different orders, and that order alone sets kind.
 */
package app.activity3

import app.session.CurrentUser
import org.json.JSONArray
import outbox.DraftUtils
import app.activity.DateTimes
import app.activity.htmlToText
import app.activity.optFirstInt
import app.activity.optIntList
import app.activity.optPairString
import app.activity.optStringOrEmpty
import java.time.Instant
import kotlin.jvm.internal.Ref

/**
 * Loads, for [user], either the calendar events around [nowMillis] (kind 0) or the recent
 * activity messages authored by the user's partner (kind 1), and stores the list in [resultRef].
 */
class CalendarActivityLoader : () -> Unit {
    /**
     * Selects the branch in invoke: 0 loads events, and every other value loads messages. Only the
     * constructor sets it.
     */
    @JvmField
    val kind: Int

    /**
     * Reference instant in epoch milliseconds; both date windows are measured from it.
     */
    @JvmField
    val nowMillis: Long

    /**
     * Receives the built list, replacing whatever it held, on every invoke.
     */
    @JvmField
    val resultRef: Ref.ObjectRef<Any?>

    @JvmField
    val session: ActivityRepository

    @JvmField
    val user: CurrentUser

    /**
     * Parameter order nowMillis first means kind 0; overload resolution by position is what tells
     * the two constructors apart.
     */
    constructor(nowMillis: Long, resultRef: Ref.ObjectRef<Any?>, session: ActivityRepository, user: CurrentUser) {
        kind = 0
        this.nowMillis = nowMillis
        this.resultRef = resultRef
        this.session = session
        this.user = user
    }

    /**
     * Same four values with nowMillis last; this order selects the message branch.
     */
    constructor(resultRef: Ref.ObjectRef<Any?>, session: ActivityRepository, user: CurrentUser, nowMillis: Long) {
        kind = 1
        this.resultRef = resultRef
        this.session = session
        this.user = user
        this.nowMillis = nowMillis
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val now = Instant.ofEpochMilli(nowMillis)
                // Offsets are in seconds, so 14 * 86400 is 14 days back and 60 * 86400 is 60 days
                // ahead of now.
                val rangeStart = DateTimes.formatInstant(now.minusSeconds(14 * 86400L))
                val rangeEnd = DateTimes.formatInstant(now.plusSeconds(60 * 86400L))
                val client = session.client
                // Only request the event fields the server knows; all of them if that lookup fails.
                val fieldsMeta = runCatching { client.fieldsGet("calendar.event") }.getOrNull()
                val fields = CalendarEvent.EVENT_FIELDS.filter { fieldsMeta == null || fieldsMeta.has(it) }
                // Builds the prefix-form OR of the two ownership tests; '|' applies to the two
                // terms that follow it.
                val partnerOrUser = DraftUtils.jsonArray(
                    "|",
                    DraftUtils.jsonArray("partner_ids", "in", DraftUtils.jsonArray(user.partnerId)),
                    DraftUtils.jsonArray("user_id", "=", user.uid),
                )
                // The three OR items are spliced in flat, not as one nested array, so '|' keeps
                // its two operands. The window checks 'stop >= start of range' and 'start <= end
                // of range' keep any event that overlaps the window, not only events inside it.
                val calendarEventDomain = JSONArray()
                    .put(partnerOrUser.get(0))
                    .put(partnerOrUser.get(1))
                    .put(partnerOrUser.get(2))
                    .put(DraftUtils.jsonArray("stop", ">=", rangeStart))
                    .put(DraftUtils.jsonArray("start", "<=", rangeEnd))
                // Returns at most 300 rows, ordered by start and then by id, so equal starts come
                // back in a stable order.
                val rows = client.searchRead("calendar.event", calendarEventDomain, fields, 300, "start asc, id asc")
                val events = (0 until rows.length()).map { rows.getJSONObject(it) }
                // Each name lookup is wrapped so that a failure yields an empty map and events
                // still parse, only without those names.
                val partnerNames = runCatching {
                    session.getDisplayNames("res.partner", events.flatMap { it.optIntList("partner_ids") })
                }.getOrDefault(emptyMap())
                val alarmNames = runCatching {
                    session.getDisplayNames("calendar.alarm", events.flatMap { it.optIntList("alarm_ids") })
                }.getOrDefault(emptyMap())
                val typeNames = runCatching {
                    session.getDisplayNames("calendar.event.type", events.flatMap { it.optIntList("categ_ids") })
                }.getOrDefault(emptyMap())
                // A value of zero or less means the event has no recurrence; distinct means each
                // record is read once.
                val recurrenceIds = events
                    .map { it.optFirstInt("recurrence_id") }
                    .filter { it > 0 }
                    .distinct()
                // Skips the server call entirely when no event recurs.
                val rrules: Map<Int, String> = if (recurrenceIds.isEmpty()) {
                    emptyMap()
                } else {
                    runCatching {
                        val recurrences = client.read("calendar.recurrence", recurrenceIds, listOf("rrule"))
                        (0 until recurrences.length()).associate {
                            recurrences.getJSONObject(it).optInt("id") to
                                recurrences.getJSONObject(it).optStringOrEmpty("rrule")
                        }
                    }.getOrDefault(emptyMap())
                }
                // One output per row, in the server's order.
                resultRef.element = events.map {
                    parseEvent(it, partnerNames, alarmNames, typeNames, rrules)
                }
            }
            else -> {
                val partnerId = user.partnerId
                // A partner id of zero or less gives an empty list without any request.
                resultRef.element = if (partnerId > 0) {
                    val since = DateTimes.formatInstant(
                        Instant.ofEpochMilli(nowMillis).minusSeconds(30 * 86400L)
                    )
                    // Keeps messages that carry an activity type, were written by this partner and
                    // are dated within the last 30 days.
                    val mailMessageDomain = DraftUtils.jsonArray(
                        DraftUtils.jsonArray("mail_activity_type_id", "!=", false),
                        DraftUtils.jsonArray("author_id", "=", partnerId),
                        DraftUtils.jsonArray("date", ">=", since),
                    )
                    // Newest first, at most 100 messages.
                    val msgRows = session.client.searchRead(
                        "mail.message", mailMessageDomain,
                        listOf(
                            "body",
                            "date",
                            "model",
                            "res_id",
                            "record_name",
                            "mail_activity_type_id",
                            "author_id",
                        ), 100, "date desc, id desc",
                    )
                    (0 until msgRows.length()).map {
                        val message = msgRows.getJSONObject(it)
                        val body = message.optStringOrEmpty("body")
                        // The first paragraph holds the activity header; the text after ":" is its summary.
                        val header = Regex("<p[^>]*>(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
                            .find(body)?.groupValues?.get(1) ?: ""
                        val spans = Regex("<span[^>]*>(.*?)</span>", RegexOption.DOT_MATCHES_ALL)
                            .findAll(header)
                            .map { match -> match.groupValues[1] }
                            .toList()
                        // For spans [Call, :, Follow up], colonIndex is 1 and summary becomes
                        // "Follow up"; with no ":" span, summary stays empty.
                        val colonIndex = spans.indexOfFirst { span -> span.trim() == ":" }
                        var summary = ""
                        if (colonIndex >= 0) {
                            summary = spans.drop(colonIndex + 1).joinToString(" ").trim()
                        }
                        // Everything after the first closing paragraph tag; empty if the body has
                        // none.
                        val afterHeader = body.substringAfter("</p>", "")
                        // Splitting with limit 2 keeps the text before the first div whose tag
                        // contains o_mail_note_title; with no such div, index 0 is the whole
                        // remainder.
                        val note = htmlToText(
                            Regex("<div[^>]*o_mail_note_title").split(afterHeader, 2)[0]
                        )
                        val typeName = optPairString("mail_activity_type_id", message)
                        // Falls back to the activity type's name when the header gave no summary.
                        if (summary.isEmpty()) summary = typeName
                        DoneActivity(
                            message.optInt("id"),
                            message.optFirstInt("mail_activity_type_id"),
                            typeName, "", summary, note,
                            message.optStringOrEmpty("model"),
                            message.optInt("res_id"),
                            message.optStringOrEmpty("record_name"),
                            message.optStringOrEmpty("date"),
                            optPairString("author_id", message),
                        )
                    }
                } else {
                    emptyList<DoneActivity>()
                }
            }
        }
    }
}
