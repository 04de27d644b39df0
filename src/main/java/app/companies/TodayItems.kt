package app.companies

import app.activity2.ActionKind
import app.activity2.TaskBucket
import app.activity2.TodayItem
import java.time.LocalDate

/** A Today row under the names the Today builder ([ActivityDraft] 23) gives its parts. */
internal fun TodayItem(
    key: String,
    kind: TaskBucket,
    title: String,
    meta: String,
    resModel: String,
    resId: Int,
    activityId: Int,
    phone: String,
    deadline: LocalDate?,
    daysOverdue: Int,
    primary: ActionKind,
    secondary: List<ActionKind>,
    missedAtMs: Long = 0L,
): TodayItem = TodayItem(
    key = key, kind = kind, title = title, subtitle = meta, model = resModel, resId = resId,
    activityId = activityId, phone = phone, due = deadline, daysLate = daysOverdue,
    primary = primary, others = secondary, atMs = missedAtMs,
)

internal val TodayItem.resModel: String get() = model
internal val TodayItem.daysOverdue: Int get() = daysLate
internal val TodayItem.missedAtMs: Long get() = atMs

/** An activity row's id under the Today builder's name. */
internal val app.activity2.ActRow.activityId: Int get() = id
