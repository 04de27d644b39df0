package settings

import org.json.JSONObject

/** Kind 1: a key of [fields] to its pair of key and text value (a settings file's saved defaults of one model). */
class JsonFieldMapper(private val kind: Int, private val fields: JSONObject) : (String) -> Pair<String, String> {
    override fun invoke(key: String): Pair<String, String> = key to fields.optString(key)
}
