/*
 * Turns one calendar.event record from search_read into a CalendarEvent. Attendee, alarm and
 * category id lists are resolved into names through maps the caller has already filled. The
 * recurrence rule fetched for recurrence_id is rewritten as short readable text. Scalar fields are
 * copied through the app.activity JSON helpers. The file also has small readers for JSON int and
 * string arrays, and parseDateTime, which CalendarEvent uses for its UTC start and stop text.
 */
package app.activity3

import app.activity.optFirstInt
import app.activity.optIntList
import app.activity.optPairString
import app.activity.optStringOrEmpty
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.util.Locale

/**
 * Parses one JSON object from calendar.event search_read results.
 *
 * @param partnerNames Map of partner id -> name; ids missing from it show as "#id".
 * @param rrules Map of recurrence_id -> calendar.recurrence rrule string.
 */
fun parseEvent(
    ev: JSONObject,
    partnerNames: Map<Int, String>,
    alarmNames: Map<Int, String>,
    categNames: Map<Int, String>,
    rrules: Map<Int, String>,
): CalendarEvent {
    val partnerIds = optIntList("partner_ids", ev)

    // Only a positive recurrence_id leads to recurrence text. Otherwise recurrenceText stays
    // empty, even when recurrency is true.
    val recurrenceId = optFirstInt("recurrence_id", ev)

    var recurring = false
    var recurrenceText = ""
    // The recurring flag comes from recurrency alone, independent of whether any text is built.
    recurring = ev.optBoolean("recurrency")
    if (recurrenceId > 0) {
        // Turns the rrule into readable text; anything not understood gets a generic note.
        recurrenceText = run {
            // A missing or blank rule for this id falls through to the generic note at the end of
            // the block.
            val rrule = rrules.get(recurrenceId) ?: ""
            if (!rrule.isBlank()) {
                // A rule can span several lines; the first trimmed line starting with "RRULE:" is
                // used, and otherwise the whole trimmed text.
                val rruleLine = rrule.lines().map { it.trim() }.firstOrNull { it.startsWith("RRULE:") }
                val parts = (if (rruleLine != null) rruleLine.removePrefix("RRULE:") else rrule.trim())
                    .split(*charArrayOf())
                    .mapNotNull { part ->
                        val keyValue = part.split(*charArrayOf(), limit = 2)
                        // Pieces that don't split into exactly two parts are dropped. Keys are
                        // upper-cased, and values are kept as given.
                        if (keyValue.size == 2) keyValue[0].uppercase(Locale.ROOT) to keyValue[1] else null
                    }
                    .toMap()
                // A missing or non-numeric INTERVAL counts as 1.
                val interval = parts["INTERVAL"]?.toIntOrNull() ?: 1
                val freq = parts["FREQ"]
                // A missing FREQ, or one outside the four handled values (such as HOURLY), ends in
                // the generic note.
                if (freq != null) {
                    val unit = when (freq) {
                        "WEEKLY" -> ""
                        "YEARLY" -> "year"
                        "DAILY" -> "day"
                        "MONTHLY" -> "month"
                        else -> null
                    }
                    if (unit != null) {
                        // With FREQ DAILY and INTERVAL 3 the text starts "Every 3 day"; with
                        // INTERVAL 1 it starts "Every day".
                        val every = if (interval == 1) "Every " + unit else "Every $interval $unit"
                        // Each BYDAY entry is looked up by its last two characters, so "2MO" uses
                        // the entry for "MO"; entries with no match stay as written.
                        val dayText = parts["BYDAY"]
                            ?.split(',')
                            ?.map { (WeekdayNames.weekdays as Map<*, *>)[it.takeLast(2)] as String? ?: it }
                            ?.joinToString(", ")
                        val monthDay = parts["BYMONTHDAY"]?.let { "on day $it" }
                        val ending = when {
                            // COUNT is used when present, even if UNTIL is also given.
                            parts["COUNT"] != null -> ", " + parts["COUNT"] + " times"
                            parts["UNTIL"] != null -> {
                                // Only the first 8 characters of UNTIL are kept. When there are
                                // exactly 8, they are shown as yyyy-MM-dd; shorter values are
                                // shown as given.
                                var until = parts["UNTIL"]!!.take(8)
                                if (until.length == 8) {
                                    until = until.take(4) + "-" + until.substring(4, 6) + "-" + until.substring(6, 8)
                                }
                                ", until $until"
                            }
                            else -> ""
                        }
                        // For weekly rules the day names are appended directly; for other
                        // frequencies they go in parentheses.
                        val dayPart = if (dayText != null && parts["FREQ"] == "WEEKLY") {
                            dayText
                        } else if (dayText != null) {
                            " ($dayText)"
                        } else {
                            ""
                        }
                        val monthPart = monthDay?.let { " $it" } ?: ""
                        // return@run leaves only the run block, so this text becomes
                        // recurrenceText.
                        return@run every + dayPart + monthPart + ending
                    }
                }
            }
            "Repeats (see Odoo for details)"
        }
    }

    val alarmIdValues = optIntList("alarm_ids", ev)
    val name = optStringOrEmpty("name", ev)
    val locationValue = optStringOrEmpty("location", ev)
    val privacyValue = optStringOrEmpty("privacy", ev)
    val showAsValue = optStringOrEmpty("show_as", ev)
    val videocallLocation = optStringOrEmpty("videocall_location", ev)
    val description = optStringOrEmpty("description", ev)
    val duration = ev.optDouble("duration", 0.0)

    // Names follow the order of partnerIds, and an id missing from the map shows as "#id", so 7
    // becomes "#7".
    var partnerNames2: MutableList<String> = ArrayList(partnerIds.size)
    for (pid in partnerIds) {
        partnerNames2.add(partnerNames.get(pid) ?: "#$pid")
    }

    // user_id is read twice, once for its id and once for its display text, to give the organizer.
    val attendeeUserId = optFirstInt("user_id", ev)
    val attendeeUserName = optPairString("user_id", ev)

    var alarmNames2: MutableList<String> = ArrayList<String>(alarmIdValues.size)
    for (aid in alarmIdValues) {
        // Alarm names are resolved the same way as attendees, with "#id" for unknown ids.
        alarmNames2.add(alarmNames.get(aid) ?: "#$aid")
    }

    val alarmIds = optIntList("alarm_ids", ev)

    val categIdValues = optIntList("categ_ids", ev)

    val categNames2: MutableList<String> = ArrayList<String>(categIdValues.size)
    for (cid in categIdValues) {
        // Category names follow the same pattern, with "#id" for unknown ids.
        categNames2.add(categNames.get(cid) ?: "#$cid")
    }

    // Arguments are positional and must follow CalendarEvent's parameter order exactly.
    return CalendarEvent(
        ev.optInt(""), name,
        optStringOrEmpty("start", ev),
        optStringOrEmpty("stop", ev),
        ev.optBoolean("allday"),
        optStringOrEmpty("start_date", ev),
        optStringOrEmpty("stop_date", ev),
        duration,
        locationValue,
        videocallLocation,
        description,
        partnerIds,
        partnerNames2,
        attendeeUserId,
        attendeeUserName,
        alarmNames2,
        alarmIds,
        privacyValue,
        showAsValue,
        recurring,
        recurrenceText,
        optStringOrEmpty("res_model", ev),
        ev.optInt("res_id"),
        optStringOrEmpty("current_status", ev),
        categNames2
    )
}

/** Returns an empty list when arr is null. */
fun parseIntList(arr: JSONArray?): List<Int> {
    // A null array gives an empty list; elements are read with optInt.
    if (arr == null) {
        return emptyList()
    }
    val out: MutableList<Int> = ArrayList()
    var i = 0
    while (i < arr.length()) {
        out.add(arr.optInt(i))
        i++
    }
    return out
}

fun parseStringList(arr: JSONArray?): List<String> {
    // A null array gives an empty list; elements are read with optString, in array order.
    if (arr == null) {
        return emptyList()
    }
    val out: MutableList<String> = ArrayList()
    var i = 0
    while (i < arr.length()) {
        out.add(arr.optString(i))
        i++
    }
    return out
}

fun parseDateTime(s: String): LocalDateTime? {
    // The text is trimmed before parsing, and any failure gives null, which startLocal and
    // stopLocal pass on as a missing time.
    return runCatching { LocalDateTime.parse(s.trim(), CalendarEvent.DATE_TIME_FORMAT) }.getOrNull()
}
