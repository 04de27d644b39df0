package app.util

import app.capture.model.ChoiceValue
import app.capture.model.StepStatus
import org.json.JSONObject

// Reads one stored plan step; an unknown or missing status falls back to PENDING.
fun choiceValueFromJson(json: JSONObject): ChoiceValue {
    val s = json.optString("s")
    // optString gives "" for a missing key and valueOf throws on that or any unknown name, so both
    // end as PENDING.
    val status = runCatching {
        StepStatus.valueOf(s)
    }.getOrDefault(StepStatus.PENDING)
    // A missing id reads as 0.
    val id = json.optInt("id")
    return ChoiceValue(
        status = status,
        recordId = id,
        recordModel = json.optString("m"),
        targetModel = json.optString("e"),
        notes = buildList { json.optJSONArray("w")?.let { a -> // JSONArray does not implement List
            for (i in 0 until a.length()) add(a.getString(i))
        } }.toMutableList(),
    ).also {
        // A missing or JSON-null "v" leaves verified null, which is kept apart from false.
        if (json.has("v") && !json.isNull("v")) it.verified = json.optBoolean("v")
        else it.verified = null

        it.linked = json.optBoolean("rc")
        it.targetId = json.optInt("dn")
        it.sent = json.optBoolean("cm")
        it.error = json.optString("ec")
        it.errorCode = json.optString("om")
        it.duplicates = json.optInt("oi")
        it.attempts = json.optInt("at")
    }

}

object TaskJsonParser {
    @JvmStatic fun fromJson(json: JSONObject): ChoiceValue = choiceValueFromJson(json)
}
