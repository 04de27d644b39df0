package app.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * The arguments of one JSON-2 call: the record [ids] (empty for model-level methods), the named
 * arguments in [payload], and [unwrap], set for create, whose one-element list reply is returned
 * as its single value.
 */
class ChatParseResult(val ids: JSONArray, val payload: JSONObject, val unwrap: Boolean)
