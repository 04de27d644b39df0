/*
 * Holds one record's JSON row together with its notes, acts and creation time.
 */
package app.ui

import org.json.JSONObject

class RecordRow(
    val row: JSONObject,
    val notes: List<String>,
    val acts: List<JSONObject>,
    val createdAt: Long
)
