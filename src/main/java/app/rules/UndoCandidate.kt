package app.rules

/** A record created by this app, kept so the creation can be checked and undone. */
data class UndoCandidate(
    val model: String,
    val id: Int,
    val title: String,
    /** Unique text planted in the record's notes at creation time. */
    val marker: String,
    /** The field [marker] was written into, or null. */
    val notesField: String?,
    val uid: Int,
    val savedAtMs: Long,
    val createdNew: Boolean,
    val mainDone: Boolean,
    val url: String,
    val markerMayBeStripped: Boolean = false,
    val watch: List<String> = defaultWatch,
) {
    // The fields under the names UndoService reads.
    val recordId: Int get() = id
    val userId: Int get() = uid
    val displayName: String get() = title
    val savedAtMillis: Long get() = savedAtMs
    val watchedFields: List<String> get() = watch
    /** The save created the record (rather than changing one that already existed). */
    val createdByThisSave: Boolean get() = createdNew
    /** The save's main step, the create, went through. */
    val createdRecord: Boolean get() = mainDone

    /**
     * Each candidate built without an explicit watch shares this same list instance, so it must
     * not be changed per candidate.
     */
    companion object {
        /** Record fields watched by default. */
        val defaultWatch: List<String> = listOf(
            "name", "description", "stage_id", "user_id", "partner_id", "expected_revenue", "priority",
            "phone", "email_from", "contact_name", "partner_name", "tag_ids", "summary", "date_deadline", "note",
        )
    }
}
