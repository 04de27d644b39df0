package app.ai

import app.schema.ExtractSchema
import app.util.AiSettings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Asks the AI service for values of [ExtractSchema]'s shape. */
object AiExtractor {
    /** The values [model] extracts from [content] following [instruction], as one JSON object. */
    fun extract(apiKey: String, model: String, instruction: String, content: String, schema: ExtractSchema): JSONObject {
        val tool = JSONObject().put("name", "extract").put("description", instruction).put("input_schema", schema.json)
        val body = JSONObject()
            .put("model", model)
            .put("max_tokens", 1024)
            .put("system", instruction)
            .put("tools", JSONArray().put(tool))
            .put("tool_choice", JSONObject().put("type", "tool").put("name", "extract"))
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        val conn = URL(AiSettings.baseUrl + "/v1/messages").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.doOutput = true
            conn.setRequestProperty("content-type", "application/json")
            conn.setRequestProperty("x-api-key", apiKey)
            conn.setRequestProperty("anthropic-version", "2023-06-01")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code >= 400) error(runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrElse { "AI request failed (HTTP $code)" })
            val blocks = JSONObject(text).getJSONArray("content")
            val use = (0 until blocks.length()).map { blocks.getJSONObject(it) }.first { it.optString("type") == "tool_use" }
            return use.getJSONObject("input")
        } finally {
            conn.disconnect()
        }
    }
}
