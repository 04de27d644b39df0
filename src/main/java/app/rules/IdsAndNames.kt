package app.rules

data class IdsAndNames(val ids: List<Int>, val names: List<String>) {
    val joinedNames: String
        get() = names.joinToString(", ")
    /**
     * Ids are de-duplicated and joined without spaces; names keep duplicates.
     */
    val joinedIds: String
        get() = ids.distinct().joinToString(",")

    /** [joinedIds], the key a value is stored under. */
    fun joinIds(): String = joinedIds

    /** [joinedNames]. */
    fun joinNames(): String = joinedNames
}
