package app.odoo.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * One matched record with its display fields. [toJson] writes it with short keys.
 */
data class CtxRecord(
    val kind: RecordKind,
    val model: String,
    val id: Int,
    val title: String,
    val subtitle: String = "",
    val stage: String = "",
    val partnerId: Int = 0,
    val partnerName: String = "",
    val companyId: Int,
    val companyName: String = "",
    val priority: Int = 0,
    val deadline: String = "",
    val amount: Double? = null,
    val currency: String = "",
    val state: String = "",
    val assignees: List<String> = emptyList(),
    val assigneeIds: List<Int> = emptyList(),
    val matchedBy: Set<String> = emptySet(),
    val writeDate: String = "",
    val open: Boolean = true,
    val probability: Double? = null,
    val nextActivity: String = "",
    val nextActivityText: String = "",
    val lastNote: String = "",
    val tags: List<String> = emptyList(),
    val tagIds: List<String> = emptyList(),
) {
    /** The record id, under the name the record reader uses. */
    val recordId: Int get() = id

    /** The company the record belongs to, under the name the toolbar's section workers read. */
    val accountIndex: Int get() = companyId

    /** Creation order: Odoo gives ids in creation order, so a higher id was created later. */
    val createdAt: Int get() = id

    /** The record kind, under the name the existing-records sort reads (SortComparator 22). */
    val matchType: RecordKind get() = kind

    /** An invoice's amount is its residual, and it stays open while some is left to pay. */
    val unpaid: Boolean get() = open
    val amountDue: Double? get() = amount

    /** The partner and stage, for a card whose subtitle is blank. */
    val detail: String get() = listOf(partnerName, stage).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")

    /** Key made of the model and the record id. */
    fun recordKey(): String = "$model:$id"

    /**
     * Nullable amount and probability are written as JSON null, so those keys are always present.
     * The kind is stored by its enum name, so renaming a constant changes the output. The
     * matchedBy set becomes an array in the set's own iteration order. Anything that reads this
     * back must use the same short keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("k", kind.name).put("m", model).put("id", id).put("t", title)
        .put("s", subtitle).put("st", stage).put("p", partnerId).put("pn", partnerName)
        .put("c", companyId).put("cn", companyName).put("pr", priority).put("d", deadline)
        .put("a", amount ?: JSONObject.NULL).put("cur", currency).put("sta", state)
        .put("as", JSONArray(assignees)).put("ai", JSONArray(assigneeIds))
        .put("mb", JSONArray(matchedBy.toList()))
        .put("w", writeDate).put("o", open)
        .put("pb", probability ?: JSONObject.NULL).put("na", nextActivity)
        .put("nt", nextActivityText).put("ln", lastNote)
        .put("tg", JSONArray(tags))

    companion object {
        /** Reads back what [toJson] wrote (the same short keys); an unknown kind throws. */
        @JvmStatic fun fromJson(o: JSONObject): CtxRecord = CtxRecord(
            RecordKind.valueOf(o.getString("k")), o.optString("m"), o.optInt("id"), o.optString("t"),
            o.optString("s"), o.optString("st"), o.optInt("p"), o.optString("pn"), o.optInt("c"), o.optString("cn"),
            o.optInt("pr"), o.optString("d"), if (o.isNull("a")) null else o.optDouble("a"), o.optString("cur"),
            o.optString("sta"), listFromJson(o.optJSONArray("as")),
            (0 until (o.optJSONArray("ai")?.length() ?: 0)).map { o.getJSONArray("ai").optInt(it) },
            listFromJson(o.optJSONArray("mb")).toSet(), o.optString("w"), o.optBoolean("o", true),
            if (o.isNull("pb")) null else o.optDouble("pb"), o.optString("na"), o.optString("nt"), o.optString("ln"),
            listFromJson(o.optJSONArray("tg")),
        )

        /** The strings of [a]; empty when it is missing. */
        @JvmStatic fun listFromJson(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
    }

    /** [title], the record's name as the save review heads it. */
    val displayName: String get() = title
}
