/*
 * Builds CardData from a compact JSON message with short keys. Only an unknown or absent card id
 * rejects the message; elsewhere bad input degrades. Malformed value entries are skipped, an
 * unknown state becomes OK, and absent strings become empty through optString.
 */
package app.util

import app.filter.CardData
import app.filter.CardId
import app.filter.CardState
import app.filter.DashValue
import org.json.JSONObject

object MessageParser {

    fun parseMessage(obj: JSONObject): CardData? {
        // valueOf throws for any unrecognised name, including an empty one, so the message is
        // rejected.
        val id = runCatching { CardId.valueOf(obj.optString("id")) }.getOrNull() ?: return null
        val valsArr = obj.optJSONArray("v")
        // An absent "v" array gives zero iterations, so the !! below runs only on a non-null
        // array.
        val vals = (0 until (valsArr?.length() ?: 0)).mapNotNull { i ->
            runCatching {
                val o = valsArr!!.getJSONObject(i)
                DashValue(
                    o.optString("l"),
                    o.optDouble("n"),
                    o.optString("t"),
                    o.optInt("tone"),
                    o.optJSONObject("f")?.let(ActionJsonParser::parseAction),
                )
            }.getOrNull()
        }
        val state = runCatching { CardState.valueOf(obj.optString("st")) }.getOrDefault(CardState.OK)

        val filter = obj.optJSONObject("f")?.let(ActionJsonParser::parseAction)

        return CardData(
            cardId = id,
            state = state,
            headline = obj.optString("h"),
            subtitle = obj.optString("s"),
            values = vals,
            filter = filter,
            message = obj.optString("m"),
            asOf = obj.optLong("at"),
            false,
            obj.optBoolean("u"),
            odooModel = obj.optString("om"),
        )
    }
}
