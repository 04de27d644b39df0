/*
 * Describes an activity type by id, name and category, and names the fields read for activity
 * types.
 */
package app.activity3

class ActivityType(val id: Int, val name: String, val category: String?, icon: String, delayUnit: String?, delayFrom: String?, summary: String, defaultUserName: String?, defaultNote: String, chainingType: String?, suggestedNextTypeIds: List<Int>?, resModel: String) {
    companion object {
        /**
         * Also lists fields the constructor does not take, such as delay_count and keep_done.
         */
        val FIELD_NAMES: List<String> = listOf("name", "category", "icon", "delay_count", "delay_unit", "delay_from", "summary", "default_user_id", "default_note", "chaining_type", "triggered_next_type_id", "suggested_next_type_ids", "res_model", "keep_done")
    }
}
