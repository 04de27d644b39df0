package app.domain2

import app.menu.DialogMessage
import org.json.JSONObject

/**
 * What an onchange call returns: the changed values, an optional warning, and new domains by
 * field name.
 */
class OnchangeResult(val value: JSONObject, val warning: DialogMessage?, val domains: Map<String, List<Any?>>)
