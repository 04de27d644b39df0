/*
 * Builds a follow-up offer for a capture: at most one main suggestion plus a list of preset quick
 * picks. suggest first tries NaturalDateParser on the text, with the capture time as reference,
 * and reads the words around the match through IntentDetector to choose the action. Failing that,
 * it falls back to the learned usual gap. Presets are then added in a fixed order through a local
 * helper that drops any date already used, so earlier presets win. describeAction builds the
 * summary text for every suggestion from an intent, the contact name, the detected flags and an
 * optional time.
 */
package app.rules

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

/** Builds follow-up suggestions for a capture. */
object FollowUpSuggestions {

    /**
     * The time given to every preset except the today-evening one.
     */
    val defaultTime: LocalTime = LocalTime.of(10, 0)

    /**
     * Assemble the follow-up suggestions for a capture.
     *
     * @param capturedText the raw capture
     * @param usualGapDays learned usual follow-up gap in days, if any
     */
    fun suggest(
        capturedText: String,
        contactName: String,
        capturedAt: ZonedDateTime,
        actionIntent: Boolean,
        usualGapDays: Int?,
        intent: IntentType?,
    ): FollowUpOffer {
        // All relative dates below count from the capture's local date in its own zone, not from
        // today.
        val baseDate = capturedAt.toLocalDate()
        val typedText = ""

        // Parsed date: typed text outranks captured text; the capture time is the reference.
        val typedHit = if (typedText.isNotBlank())
            NaturalDateParser.parseOne(typedText, capturedAt, DateSource.TYPED) else null
        val capturedHit = if (typedHit == null && capturedText.isNotBlank())
            NaturalDateParser.parseOne(capturedText, capturedAt, DateSource.CAPTURED) else null
        val hit = typedHit ?: capturedHit
        val mentionText = if (typedHit != null) typedText else capturedText

        val parsedSuggestion: FollowUpSuggestion? = if (hit != null) {
            val uncertain = hit.timeGuessed || hit.ambiguous
            val guess = run {
                // The window reaches THRESHOLD characters on each side of the match and is clamped
                // to the text's bounds, so a match near either end cannot give an out-of-range
                // index; hit.start and hit.end must index into mentionText.
                val window = mentionText.substring(
                    maxOf(0, hit.start - IntentDetector.THRESHOLD),
                    minOf(mentionText.length, hit.end + IntentDetector.THRESHOLD)
                )
                IntentDetector.detect(window, "\n" + capturedText, actionIntent)
            }
            // A clearly detected intent wins over the one passed in.
            val resolvedIntent = if (!guess.explicit && intent != null) intent else guess.intent
            // A time already past is dropped from both the label and the time field, leaving only
            // the date.
            val shownTime: LocalTime? = if (hit.timeInPast) null else hit.time
            // The " ?" tag marks the same cases as the uncertain flag.
            val tags = (if (hit.timeGuessed || hit.ambiguous) " ?" else "")
            // When the match names only a period of the day, the summary leaves out the time, but
            // the label still shows shownTime.
            FollowUpSuggestion(
                id = "parsed",
                label = describeAction(resolvedIntent, contactName, null, null) + " · " +
                    formatDateTime(hit.date, shownTime, baseDate) + tags,
                kind = resolvedIntent,
                date = hit.date,
                time = shownTime,
                summary = describeAction(
                    resolvedIntent, contactName, guess,
                    if (hit.periodOnly) null else shownTime
                ),
                reason = buildString {
                    // Only the first 60 characters of the matched text are quoted.
                    append("From \"").append(hit.matched.take(60)).append("\" in the ")
                    append(if (typedHit != null) "text you typed" else "captured text").append('.')
                },
                confidence = hit.confidence,
                source = if (typedHit != null) SuggestionSource.TYPED else SuggestionSource.CAPTURED,
                uncertain = uncertain
            )
        } else if (usualGapDays != null && usualGapDays in 1..90) {
            // Used only for a gap of 1 to 90 days. A gap of 1 gives "In 1 day", and a gap of 7
            // gives "In 7 days" followed by the relative form of baseDate plus 7. The confidence
            // is a fixed 40.
            val resolvedIntent = intent
                ?: IntentDetector.detect("", capturedText + "\n", actionIntent).intent
            FollowUpSuggestion(
                id = "learned-gap",
                label = describeAction(resolvedIntent, contactName, null, null) + " · " +
                    "In $usualGapDays day${if (usualGapDays == 1) "" else "s"}" +
                    " (" + formatRelativeDate(baseDate.plusDays(usualGapDays.toLong()), baseDate) + ")",
                kind = resolvedIntent,
                date = baseDate.plusDays(usualGapDays.toLong()),
                time = null,
                summary = describeAction(
                    resolvedIntent, contactName,
                    IntentDetector.detect("", capturedText, actionIntent), null
                ),
                reason = "You usually follow up after $usualGapDays day${if (usualGapDays == 1) "" else "s"}.",
                confidence = 40,
                source = SuggestionSource.LEARNED,
                uncertain = false
            )
        } else null

        // Preset quick suggestions, deduplicated by date.
        val finalIntent = parsedSuggestion?.kind
            ?: intent
            ?: IntentDetector.detect("", capturedText + "\n", actionIntent).intent
        // Detection is forced on here so that the preset summaries still get the quote, brochure
        // and site-visit flags.
        val baseIntent = IntentDetector.detect("", capturedText + "\n", true)
        val presets = ArrayList<FollowUpSuggestion>()
        // The first preset to claim a date keeps it, so the order of the add calls below sets
        // priority.
        val seenDates = HashSet<LocalDate>()
        fun add(id: String, label: String, date: LocalDate, time: LocalTime?, reason: String) {
            if (!seenDates.add(date)) return  // skip duplicates
            presets.add(FollowUpSuggestion(id, label, finalIntent, date, time,
                describeAction(finalIntent, contactName, baseIntent, time), reason, 0, SuggestionSource.PRESET, false))
        }
        val eveningTime  = LocalTime.of(18, 0)
        val tonightTime  = LocalTime.of(20, 30)
        val timeOfDay    = capturedAt.toLocalTime()
        // Before 17:00 the preset offers today at 18:00. From 17:00 to 19:59 it offers 20:30, so a
        // capture at 17:30 gets "Tonight". At 20:00 or later there is no preset for today.
        if (timeOfDay.isBefore(LocalTime.of(17, 0)))
            add("today-evening", "Today evening", baseDate, eveningTime, "Today at 6:00 pm")
        else if (timeOfDay.isBefore(LocalTime.of(20, 0)))
            add("today-evening", "Tonight", baseDate, tonightTime, "Today at 8:30 pm")
        add("tomorrow", "Tomorrow 10:00", baseDate.plusDays(1), defaultTime, "Tomorrow at 10:00 am")
        // Only gaps of 2 to 30 days are used. A gap of 3 is skipped because it would take the date
        // first and push out "In 3 days".
        if (usualGapDays != null && usualGapDays >= 2 && usualGapDays < 31 && usualGapDays != 3)
            add("usual", "In $usualGapDays days (your usual)", baseDate.plusDays(usualGapDays.toLong()),
                defaultTime, "You usually follow up after $usualGapDays days")
        add("in3", "In 3 days", baseDate.plusDays(3), defaultTime, "In 3 days at 10:00 am")
        // next() gives a date strictly after baseDate, so a Monday capture yields the Monday 7
        // days on. A Sunday capture yields tomorrow's date, which is dropped as a duplicate.
        add("next-monday", "Next Monday", baseDate.with(TemporalAdjusters.next(DayOfWeek.MONDAY)), defaultTime,
            "Next Monday at 10:00 am")
        // plusMonths clamps to the month's last day, so January 31 becomes the end of February.
        add("next-month", "Next month", baseDate.plusMonths(1), defaultTime, "Same day next month at 10:00 am")

        return FollowUpOffer(parsedSuggestion, presets)
    }

    /** Action-aware summary text, e.g. "Call <name> at <time>". */
    fun describeAction(kind: IntentType, name: String, detected: Guess?, time: LocalTime?): String {
        // Runs of whitespace collapse to single spaces. A name longer than 40 characters is cut to
        // 39 plus an ellipsis, so a 45-character name shows at 40.
        val shortName = name.trim().replace(Regex("""\s+"""), " ").let {
            if (it.length > 40) it.take(39).trimEnd() + "…" else it
        }
        // As a when expression without else, these branches must cover every IntentType value, so
        // a new value needs a branch here.
        val core = when (kind) {
            IntentType.CALL -> if (shortName.isEmpty()) "Call" else "Call $shortName"
            IntentType.MEETING -> when {
                detected?.siteVisit == true -> if (shortName.isEmpty()) "Site visit" else "Site visit - $shortName"
                shortName.isEmpty() -> "Meeting"
                else -> "Meeting with $shortName"
            }
            IntentType.EMAIL -> if (shortName.isEmpty()) "Send email" else "Email $shortName"
            IntentType.FOLLOW_UP -> when {
                // A quote takes precedence over a brochure, and both flags affect only FOLLOW_UP,
                // just as the site-visit flag affects only MEETING.
                detected?.quote == true -> if (shortName.isEmpty()) "Send quotation" else "Send quotation to $shortName"
                detected?.brochure == true -> if (shortName.isEmpty()) "Send brochure" else "Send brochure to $shortName"
                shortName.isEmpty() -> "Follow up"
                else -> "Follow up with $shortName"
            }
        }
        return if (time != null) "$core at ${formatTime(time)}" else core
    }
}
