/*
 * Turns synced activities and other records into agenda rows, each with a deadline bucket and a
 * countdown label, and defines their default sort. toActivityItem builds the row through
 * createItem, which buckets the deadline from its parsed instant. It then overwrites that bucket
 * and label with deadlineLabel's result, which may instead trust the user's timezone or Odoo's
 * stored state. DEFAULT puts rows with a deadline first, then sorts by due instant, then by
 * kindOrder with unlisted kinds last, then by key.
 */
package app.odoo.sync

import app.activity3.ActivityStatus as DueStatus
import app.util.dueStatusOf
import app.util.parseDate
import app.util.parseZone
import app.util.todayIn
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

internal object ActivitySummaries {
    /**
     * Builds the deadline bucket and label shown in item rows. The bucket comes from the user's
     * timezone when it parses; otherwise Odoo's `mail.activity.state` is used if it was read on
     * the current day, and the viewer zone ([zoneId]) decides in every other case.
     */
    @Suppress("LongParameterList")
    internal fun deadlineLabel(
        activity: CtxActivity,
        nowMillis: Long,
        zoneId: String,
    ): Pair<DeadlineBucket, String> {
        val deadline = activity.deadline
        val odooState = activity.state
        val activityEpochMillis = activity.readAt
        // The user's tz wins when it parses; Odoo's state only counts if it was read today.
        val distribution = if (activity.userTz.parseZone() != null) {
            // The status is computed from the deadline in the user's own zone, ignoring Odoo's
            // state and the viewer zone.
            dueStatusOf(nowMillis, deadline, activity.userTz)
        } else {
            // Any other state, including null or blank, maps to null and so falls back to
            // computing from the deadline.
            val odooStatus = when (odooState?.trim()?.lowercase()) {
                "today" -> DueStatus.TODAY
                "planned" -> DueStatus.PLANNED
                "overdue" -> DueStatus.OVERDUE
                else -> null
            }
            // A stored state is used only when readAt is positive and falls on the same day as
            // nowMillis, both taken through todayIn(null).
            if (odooStatus == null || activityEpochMillis <= 0L ||
                activityEpochMillis.todayIn(null) != nowMillis.todayIn(null)
            ) {
                dueStatusOf(nowMillis, deadline, zoneId)
            } else {
                odooStatus
            }
        }

        // Day difference against the user's tz when set, else against the viewer zone.
        val tz = activity.userTz.takeIf { !it.isBlank() } ?: zoneId
        val dueDate = deadline.parseDate()
        // Days from today in tz to the due date: with today 10 March, a due date of 12 March gives
        // 2 and 8 March gives -2. The value is null when the deadline has no parseable date.
        val days = dueDate?.let {
            ChronoUnit.DAYS
                .between(nowMillis.todayIn(tz), it)
                .toInt()
        }
        val deadlineDate = deadline.parseDate()

        // An unparseable deadline gives NO_DEADLINE whatever status was chosen above.
        return if (days == null) {
            DeadlineBucket.NO_DEADLINE to "No deadline"
        } else {
            when (distribution) {
                // Today is always described as 0 days, even if the day count in tz differs.
                DueStatus.TODAY -> DeadlineBucket.TODAY to DeadlineFormat.describeDays(0, deadlineDate)
                // The count is clamped so the label agrees with the bucket when status and days
                // come from different sources. An overdue status with days 0 is described as -1.
                DueStatus.OVERDUE -> DeadlineBucket.OVERDUE to
                    DeadlineFormat.describeDays(minOf(days, -1), deadlineDate)
                // Likewise, a planned status with days 0 or less is described as 1.
                DueStatus.PLANNED -> DeadlineBucket.UPCOMING to
                    DeadlineFormat.describeDays(maxOf(days, 1), deadlineDate)
            }
        }
    }

    @Suppress("LongParameterList")
    fun CtxActivity.toActivityItem(
        record: CtxRecord?,
        synced: Instant,
        zone: ZoneId,
        allowDirectCall: Boolean = false,
    ): AgendaItem {
        val resolvedType = typeName
        // Falls back from summary to the type name and then to "Activity", so the title is never
        // empty.
        val title = summary.ifEmpty { resolvedType }.ifEmpty { "Activity" }
        // Uses the linked record's kind label and title when there is a record, else the
        // activity's resName.
        val subtitle = record?.let { "${it.kind.label}: ${it.title}" } ?: resName
        val (bucket, label) = deadlineLabel(
            activity = this,
            nowMillis = synced.toEpochMilli(),
            zoneId = zone.id,
        )
        // Uses the activity's own company when positive, then the record's, else 0.
        val resolvedCompany = companyId.takeIf { it > 0 } ?: record?.companyId ?: 0
        // The subtitle joins the type name (dropped when it equals the title), the record line and
        // the user name with " · ", skipping empty parts. The bucket and label createItem computes
        // are then replaced through copy by deadlineLabel's pair.
        return createItem(
            key = "act:${this.id}",
            source = RecordKind.ACTIVITY,
            title = title,
            subtitle = listOf(
                resolvedType.takeIf { it != title } ?: "",
                subtitle,
                userName,
            ).filter { it.isNotEmpty() }.joinToString(" · "),
            model = "mail.activity",
            id = id,
            recordModel = resModel,
            recordId = resId,
            priority = record?.priority ?: 0,
            deadline = deadline,
            stage = record?.stage ?: "",
            assignee = userName,
            record = record,
            actions = buildSet {
                // These four actions are offered on every activity. MANAGE depends on canWrite,
                // and CALL and WHATSAPP on allowDirectCall.
                add(ActivityAction.DONE)
                add(ActivityAction.RESCHEDULE)
                add(ActivityAction.NOTE)
                add(ActivityAction.OPEN)
                if (canWrite) add(ActivityAction.MANAGE)
                if (allowDirectCall) {
                    add(ActivityAction.CALL)
                    add(ActivityAction.WHATSAPP)
                }
            },
            synced = synced,
            zone = zone,
            companyId = resolvedCompany,
        ).copy(bucket = bucket, countdown = label)
    }

    /**
     * Builds an [AgendaItem], bucketing its deadline relative to [synced] in [zone].
     */
    @Suppress("LongParameterList")
    fun createItem(
        key: String,
        source: RecordKind,
        title: String,
        subtitle: String,
        model: String,
        id: Int,
        recordModel: String,
        recordId: Int,
        priority: Int,
        deadline: String,
        stage: String,
        assignee: String,
        record: CtxRecord?,
        actions: Set<ActivityAction>,
        synced: Instant,
        zone: ZoneId,
        companyId: Int,
    ): AgendaItem {
        // parsed is null when the deadline cannot be parsed, and describe receives it as is.
        val parsed = DeadlineFormat.parseDeadline(deadline, zone)
        val bucket = if (parsed == null) {
            DeadlineBucket.NO_DEADLINE
        } else {
            val date = parsed.localDate
            // Today is the sync instant's date in zone, so buckets are relative to synced, not the
            // current clock.
            val today = synced.atZone(zone).toLocalDate()
            // Date-only deadlines are overdue from the next day; timed ones from their instant.
            val overdue = if (parsed.dateOnly) date < today else parsed.instant.isBefore(synced)
            // Overdue is checked first, so a timed deadline at 09:00 with synced at 11:00 is
            // OVERDUE, not TODAY. Any later date is UPCOMING.
            when {
                overdue -> DeadlineBucket.OVERDUE
                date == today -> DeadlineBucket.TODAY
                else -> DeadlineBucket.UPCOMING
            }
        }
        val label = DeadlineFormat.describe(parsed, synced, zone)
        // Arguments are positional, so their order must follow the AgendaItem constructor. Company
        // and partner names are empty without a record.
        return AgendaItem(
            key,
            source,
            title,
            subtitle,
            model,
            id,
            recordModel,
            recordId,
            priority,
            bucket,
            parsed,
            label,
            stage,
            assignee,
            companyId,
            record?.companyName ?: "",
            actions,
            record?.partnerName ?: "",
        )
    }

    /** Stable source order for the cross-bucket comparator. */
    val kindOrder = mapOf(
        RecordKind.TASK to 0,
        RecordKind.ACTIVITY to 1,
        RecordKind.TICKET to 2,
        RecordKind.QUOTE to 3,
        RecordKind.EVENT to 4,
        RecordKind.INVOICE to 5,
        RecordKind.LEAD to 6,
        RecordKind.APPLICANT to 7,
    )

    /** Deadline ascending (none last), then source order, then stable key. */
    val DEFAULT: Comparator<AgendaItem> = compareBy(
        { it.bucket == DeadlineBucket.NO_DEADLINE },
        { it.due?.instant },
        { kindOrder[it.source] ?: Int.MAX_VALUE },
        { it.key },
    )
}
