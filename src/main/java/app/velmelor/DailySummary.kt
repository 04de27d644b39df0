package app.velmelor

import app.menu.NamedValues
import org.json.JSONArray
import org.json.JSONObject

/**
 * The My Day lists of one fetch at [asOf] for the day [today]: overdue and due-today activities,
 * my tasks (each with its bucket), the next days' activities, leads without a next step, and the
 * notes to show above them.
 */
class DailySummary(
    val asOf: Long,
    val today: String,
    val overdue: List<ActivityItem>,
    val todayTasks: List<ActivityItem>,
    val tasks: List<ActivityItem>,
    val upcoming: List<ActivityItem>,
    val leads: List<ActivityItem>,
    val notes: List<String>,
) {
    /**
     * The digest My day's loader builds (buildAgendaDigest): its time zone id and the combined list
     * of every source's items are not kept, and it has no notes.
     */
    constructor(
        asOf: Long,
        @Suppress("UNUSED_PARAMETER") zoneId: String,
        today: String,
        activities: List<ActivityItem>,
        overdue: List<ActivityItem>,
        upcoming: List<ActivityItem>,
        tasks: List<ActivityItem>,
        leads: List<ActivityItem>,
        @Suppress("UNUSED_PARAMETER") all: List<ActivityItem>,
    ) : this(asOf, today, overdue, activities, tasks, upcoming, leads, emptyList())

    /**
     * My day's "My team" lists from the team overview [team] (SalesTeamService.loadTeamOverview): each member under
     * Overdue, Due today and Leads without a next step where that count is above 0, opening the member's user
     * record ("User #id", which the card shows instead of the model name), the member's counts as its note, and
     * the overview's note.
     */
    constructor(team: Snapshot) : this(
        team.timeMs, java.time.LocalDate.now().toString(), members(team, DeadlineBucket.OVERDUE) { it.rotten },
        members(team, DeadlineBucket.TODAY) { it.planned }, emptyList(), emptyList(),
        members(team, DeadlineBucket.NO_DEADLINE) { it.silent }, listOfNotNull(team.note.ifEmpty { null }),
    )

    /** The form written to the My Day cache file. */
    fun toJson(): JSONObject = JSONObject()
        .put("asOf", asOf)
        .put("today", today)
        .put("overdue", itemsJson(overdue))
        .put("todayTasks", itemsJson(todayTasks))
        .put("tasks", itemsJson(tasks))
        .put("upcoming", itemsJson(upcoming))
        .put("leads", itemsJson(leads))
        .put("notes", JSONArray(notes))

    private fun itemsJson(items: List<ActivityItem>): JSONArray {
        val out = JSONArray()
        for (it in items) {
            out.put(JSONObject().put("kind", it.kind).put("bucket", it.bucket.name).put("model", it.model)
                .put("recordId", it.recordId).put("title", it.title).put("subtitle", it.subtitle)
                .put("dueDate", it.dueDate).put("count", it.count).put("note", it.note))
        }
        return out
    }

    /** The home tile's two counts: the overdue items and today's ([overdue], [todayTasks]). */
    val primaryItems: List<ActivityItem> get() = overdue
    val secondaryItems: List<ActivityItem> get() = todayTasks

    companion object {
        /** Reads back the cache form [toJson] writes. */
        @JvmStatic
        fun fromJson(o: JSONObject): DailySummary = DailySummary(
            o.getLong("asOf"), o.optString("today"), items(o, "overdue"), items(o, "todayTasks"), items(o, "tasks"),
            items(o, "upcoming"), items(o, "leads"),
            o.optJSONArray("notes")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
        )

        private fun members(team: Snapshot, bucket: DeadlineBucket, count: (NamedValues) -> Int): List<ActivityItem> =
            team.rows.filter { count(it) > 0 }.map {
                ActivityItem("team", bucket, "res.users", it.userId, it.name, "User #${it.userId}", "", 0,
                    "Overdue ${it.rotten} · Due today ${it.planned} · No next step ${it.silent}")
            }

        private fun items(o: JSONObject, key: String): List<ActivityItem> {
            val a = o.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { i ->
                val it = a.getJSONObject(i)
                ActivityItem(it.optString("kind"), DeadlineBucket.valueOf(it.optString("bucket")), it.optString("model"),
                    it.optInt("recordId"), it.optString("title"), it.optString("subtitle"), it.optString("dueDate"), it.optInt("count"), it.optString("note"))
            }
        }
    }
}

/** What a My Day load gives: the summary (null when none), whether it is a stale cached one, and the failure message. */
class SummaryResult(val summary: DailySummary?, val stale: Boolean, val message: String?)
