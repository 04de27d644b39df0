/*
 * Builds an Odoo search domain and sort order from a quick-filter spec. Each condition becomes a
 * leg, and a leg is added only when the field map supplies the field it needs. All legs are
 * finally flattened into one list, which Odoo combines with implicit AND. OR groups are written in
 * prefix form with leading "|" operators. Archived filters on most kinds return early and skip the
 * per-kind default legs.
 */
package app.filter

import app.odoo.sync.JsonFieldMap
import app.odoo.sync.RecordKind
import org.json.JSONArray
import outbox.DraftUtils
import app.util.DomainFilters
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Turns a [FilterSpec] and a [JsonFieldMap] into a [ListFilter] (the Odoo domain and order).
 * A clause whose field the map lacks is left out.
 */
object FilterBuilder {
    /**
     * Odoo exchanges datetimes as UTC strings in this pattern, so cutoffs are formatted in UTC and
     * not in the device zone.
     */
    val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneOffset.UTC)

    /**
     * @param userId  the user the mineOnly leg compares against.
     * @param nowMillis "now" for the untouchedDays cutoff and the overdue check.
     */
    @JvmStatic
    fun buildDomain(spec: FilterSpec, f: JsonFieldMap, userId: Int, nowMillis: Long): ListFilter {
        val legs = ArrayList<JSONArray?>()

        // untouchedDays: 0 = any age; absent write field → leg dropped
        val write = f.getKey("write")
        if (spec.untouchedDays > 0 && write != null) {
            // For example, untouchedDays = 7 subtracts 604,800,000 ms from now, so only records
            // last written before that instant match.
            val cutoff = DATE_FORMAT.format(
                Instant.ofEpochMilli(nowMillis - spec.untouchedDays * 86400000L)
            )
            addIfNotEmpty(legs, DraftUtils.jsonArray(write, "<", cutoff))
        }
        if (spec.priorityMin > 0) {
            val priority = f.getKey("priority")
            if (priority != null) {
                // Non-task records get every priority level from the minimum up to 3. For example,
                // priorityMin 2 gives ["2","3"], and 9 is coerced to 3, giving ["3"]. Tasks match
                // priority "1" for any positive minimum.
                if (spec.kind != RecordKind.TASK) {
                    val values = JSONArray()
                    for (v in spec.priorityMin.coerceIn(0, 3)..3) values.put(v.toString())
                    addIfNotEmpty(legs, DraftUtils.jsonArray(priority, "in", values))
                } else addIfNotEmpty(legs, DraftUtils.jsonArray(priority, "=", "1"))
            }
        }

        if (!spec.text.isBlank()) {
            // The search text is matched against whichever of these fields the model has.
            val candidates = listOf("name", "contact", "partnerName", "email", "phone", "mobile")
            val present = ArrayList<String?>()
            for (key in candidates) {
                val mapped = f.getKey(key)
                if (mapped != null) present.add(mapped)
            }
            val textLegs = ArrayList<JSONArray?>()
            // distinct() keeps two keys that map to the same field from producing the same ilike
            // leg twice.
            for (field in present.distinct()) textLegs.add(
                DraftUtils.jsonArray(
                    field, "ilike",
                    spec.text.trim()
                )
            )
            if (!textLegs.isEmpty()) {
                val ored = JSONArray()
                if (!textLegs.isEmpty()) {
                    // n alternatives need n−1 leading "|" operators. For example, three fields
                    // give ["|","|",A,B,C].
                    for (i in 1..<textLegs.size) ored.put("|")
                    for (leg in textLegs) ored.put(leg)
                }
                legs.add(ored)
            }
        }

        // stageContains → quote state on quotes, stage name elsewhere
        if (!spec.stageContains.isBlank()) {
            // A quote's stage text is compared exactly against its state value after trimming and
            // lowercasing, so " Sent " becomes "sent". Other kinds use a case-insensitive match on
            // the related stage's name.
            if (spec.kind === RecordKind.QUOTE) {
                val state = f.getKey("state")
                if (state != null) addIfNotEmpty(
                    legs,
                    DraftUtils.jsonArray(state, "=", spec.stageContains.trim().lowercase())
                )
            } else {
                val stage = f.getKey("stage")
                if (stage != null) addIfNotEmpty(
                    legs,
                    DraftUtils.jsonArray("$stage.name", "ilike", spec.stageContains.trim())
                )
            }
        }
        // city: the record's own city or its partner's city.
        if (!spec.city.isBlank()) {
            // The record's own city and its partner's city are ORed, so a match on either one
            // passes.
            val cityLegs = ArrayList<JSONArray?>()
            val ownCity = f.getKey("city")
            if (ownCity != null) cityLegs.add(
                DraftUtils.jsonArray(
                    ownCity, "ilike",
                    spec.city.trim()
                )
            )
            val partnerField = f.getKey("partner")
            if (partnerField != null) cityLegs.add(
                DraftUtils.jsonArray(
                    "$partnerField.city", "ilike",
                    spec.city.trim()
                )
            )
            if (!cityLegs.isEmpty()) {
                val ored = JSONArray()
                if (!cityLegs.isEmpty()) {
                    for (i in 1..<cityLegs.size) ored.put("|")
                    for (leg in cityLegs) ored.put(leg)
                }
                legs.add(ored)
            }
        }
        // mineOnly: tasks use whichever assignee field the model has.
        if (spec.mineOnly) when (spec.kind) {
            RecordKind.TASK -> {
                val mine = f.getKey("assignees")
                // Only the literal mappings "user_ids" (list membership) and "user_id" (equality)
                // add a leg. Any other task mapping leaves the spec unrestricted by user.
                if ("user_ids" == mine) addIfNotEmpty(legs, DraftUtils.jsonArray("user_ids", "in", DraftUtils.jsonArray(userId)))
                else if ("user_id" == mine) addIfNotEmpty(legs, DraftUtils.jsonArray("user_id", "=", userId))
            }

            else -> {
                val user = f.getKey("user")
                if (user != null) addIfNotEmpty(legs, DraftUtils.jsonArray(user, "=", userId))
            }
        }
        if (spec.archivedOnly) {
            val active = f.getKey("active")
            if (active != null) addIfNotEmpty(legs, DraftUtils.jsonArray(active, "=", false))
            // For these kinds an archived filter returns at once, so the open-only defaults below
            // are not added.
            if (mutableListOf<RecordKind?>(
                    RecordKind.LEAD,
                    RecordKind.APPLICANT,
                    RecordKind.TICKET,
                    RecordKind.TASK,
                    RecordKind.QUOTE
                ).contains(spec.kind)
            ) {
                val all = JSONArray()
                for (jsonArray in legs) {
                    for (i in 0..<jsonArray!!.length()) all.put(jsonArray.get(i))
                }
                // The sort order is built the same way as at the end of the method.
                return ListFilter(
                    spec.name, f.modelName, all.toString(),
                    (f.getKey("write") ?: "id") + if (spec.untouchedDays > 0) " asc" else " desc", spec.kind
                )
            }
        }

        when (spec.kind) {
            RecordKind.LEAD -> {
                val prob = f.getKey("prob")
                // Probability below 100 keeps won leads out.
                if (prob != null) addIfNotEmpty(legs, DraftUtils.jsonArray(prob, "<", 100))
            }

            RecordKind.APPLICANT -> {
                val status = f.getKey("status")
                if (status != null) addIfNotEmpty(legs, DraftUtils.jsonArray(status, "=", "ongoing"))
            }

            RecordKind.TICKET -> {
                val ticketFilter = DomainFilters.buildFilter(f)
                if (ticketFilter != null) legs.add(ticketFilter)
            }
            RecordKind.TASK -> {
                // This field path is fixed and does not come from the field map, so it filters out
                // tasks in closed stages on every model.
                addIfNotEmpty(legs, DraftUtils.jsonArray("stage_id.is_close", "=", false))
                if (spec.overdueOnly) {
                    val deadline = f.getKey("deadline")
                    if (deadline != null) addIfNotEmpty(
                        legs,
                        DraftUtils.jsonArray(
                            deadline,
                            "<",
                            if (f.schema?.taskDeadlineIsDate == true) Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault())
                                .toLocalDate()
                                .toString() else DATE_FORMAT.format(Instant.ofEpochMilli(nowMillis))
                        )
                    )
                }
            }

            // The draft/sent default applies only when no stage text was given, because that text
            // already constrains the state.
            RecordKind.QUOTE -> if (spec.stageContains.isBlank()) {
                val state = f.getKey("state")
                if (state != null) addIfNotEmpty(legs, DraftUtils.jsonArray(state, "in", DraftUtils.jsonArray("draft", "sent")))
            }
            else -> {}
        }
        // Each leg is wrapped in an outer array, so one level is flattened here. Single conditions
        // and OR groups then sit side by side in one domain.
        val merged = JSONArray()
        for (jsonArray in legs) {
            for (i in 0..<jsonArray!!.length()) merged.put(jsonArray.get(i))
        }

        // An age filter sorts oldest-written first, and everything else sorts newest first. The
        // sort falls back to "id" when the write field is unmapped.
        val order = (f.getKey("write") ?: "id") + if (spec.untouchedDays > 0) " asc" else " desc"
        return ListFilter(spec.name, f.modelName, merged.toString(), order, spec.kind)
    }

    /**
     * Wraps the candidates in one array so the merge step can unwrap every leg uniformly.
     */
    fun addIfNotEmpty(legs: ArrayList<JSONArray?>, vararg candidates: JSONArray?) {
        val all = JSONArray()
        for (c in candidates) all.put(c)
        if (all.length() > 0) legs.add(all)
    }
}
