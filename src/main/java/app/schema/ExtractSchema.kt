package app.schema

import org.json.JSONObject

/** The JSON schema of the values the AI extracts. */
class ExtractSchema(val json: JSONObject)
