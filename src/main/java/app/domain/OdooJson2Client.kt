/*
 * Turns a call on an Odoo model into a POST to the JSON-2 endpoint and returns the parsed JSON
 * result or throws an ApiException. buildArguments maps positional and keyword arguments to named
 * fields, using the two name tables, and splits record ids off the first argument. callJson2 sends
 * that payload, adds the ids when there are any, and unwraps a one-element array when the result
 * asks for it. Responses with status 400 or above go through buildHttpError, which chooses a
 * message by status. The object holds no mutable state.
 */
package app.domain

import app.capture.model.ApiException
import app.capture.model.OdooErrors
import app.chat.ChatParseResult
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

object OdooJson2Client {

    fun callJson2(base: String, database: String?, apiKey: String, modelName: String,
                   methodName: String, call: ChatParseResult, retryImplicit: Boolean): Any? {
        // Builds a new object from the payload's text, so adding "ids" leaves call.payload
        // unchanged.
        val body = JSONObject(call.payload.toString())
        if (call.ids.length() > 0) body.put("ids", call.ids)
        // Any failure while building the URL or opening the connection becomes BAD_URL. Trimming
        // the trailing slash keeps a base ending in "/" from producing "//json/2".
        val conn: HttpURLConnection = try {
            URL(base.trimEnd('/') + "/json/2/" + modelName + "/" + methodName).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw ApiException("BAD_URL", "The Odoo address is not valid.")
        }
        // Set once the request body has been fully sent; later failures may be retried.
        var sawResponse = false
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                // A 3xx is not followed, so it reaches the redirect error below instead of sending
                // the POST to another host.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "bearer $apiKey")
                setRequestProperty("User-Agent", "SynoRiaCapture/0.2 (Android)")
                setRequestProperty("Connection", "close")
                if (!database.isNullOrBlank()) setRequestProperty("X-Odoo-Database", database)
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count; for example "é" counts
            // as 2.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
            sawResponse = true
            // This blocks until the response headers arrive, so a read timeout here surfaces as
            // SocketTimeoutException.
            val status = conn.responseCode
            // Error statuses are read from errorStream, which can be null and then yields "". The
            // body is read in full before it is cut to 32M characters.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use {
                    (it.readText()).take(32 * 1024 * 1024)
                } ?: ""
            if (status in 300..399) throw ApiException("HTTP",
                "The server redirected the request (HTTP $status). Use the final https:// address of your Odoo.")
            if (status >= 400) throw buildHttpError(status, text, modelName)
            val parsed: Any? = try {
                // An empty body or a literal null becomes null without parsing. Only the first
                // JSON value in the text is read. A parse failure can be retried only when
                // retryImplicit is set.
                if (text.isBlank() || text.trim() == "null") null
                else JSONTokener(text).nextValue()
            } catch (e: Exception) {
                throw ApiException("HTTP", "The server did not return valid JSON.", retryImplicit)
            }
            // JSONObject.NULL becomes Kotlin null.
            val value = if (parsed == JSONObject.NULL) null else parsed
            // For example, create answering [42] returns 42, while [42, 43] is returned as the
            // array.
            if (call.unwrap && value is JSONArray && value.length() == 1) return value.get(0)
            return value
        } catch (e: ApiException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw ApiException("TIMEOUT", "Odoo did not answer in time.", retryImplicit && sawResponse)
        } catch (e: UnknownHostException) {
            throw ApiException("NETWORK", "Cannot find the server. Check the address and your internet connection.")
        } catch (e: IOException) {
            throw ApiException("NETWORK", "The connection dropped (${e.message ?: "I/O error"}).", retryImplicit && sawResponse)
        } finally {
            // Runs on every path, including the successful return.
            conn.disconnect()
        }
    }

    /**
     * A body that is not a JSON object gives an empty object, so faultName is blank and the
     * message falls back to the first 200 characters of the raw body.
     */
    fun buildHttpError(status: Int, body: String, modelName: String?): ApiException {
        val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
        val faultName = json.optString("name")
        var message = json.optString("message")
        if (message.isBlank()) message = body.take(200)
        return when (status) {
            // A 401 ignores the body entirely.
            401 -> ApiException("AUTH_EXPIRED",
                "The API key is no longer valid. Create a new one in Odoo (Preferences > Account Security).")
            // A 403 with no fault name is treated as an AccessError.
            403 -> OdooErrors.translateFault(faultName.ifBlank { "odoo.exceptions.AccessError" }, message, 200, wasLoggedIn = false, model = modelName)
            404 -> {
                val friendly = if (modelName != null)
                    "Odoo model \"" + modelName + "\" is not available (app not installed?)."
                else
                    "This Odoo does not have the required app installed (" + message + ")."
                ApiException("UNSUPPORTED_MODULE", friendly, detail = OdooErrors.redact(500, faultName + ": " + message))
            }
            else -> OdooErrors.translateFault(faultName, message, 200, wasLoggedIn = false, model = modelName)
        }
    }

    // Keyword names for the positional arguments of methods whose first argument is the record ids.
    val recordMethodArgs: Map<String, List<String>> = mapOf(
        "read" to listOf("fields", "load"),
        "write" to listOf("vals"),
        "unlink" to emptyList(),
        "onchange" to listOf("values", "field_names", "field_spec"),
        "message_post" to emptyList(),
        "has_access" to listOf("operation"),
        "activity_schedule" to emptyList(),
        "exists" to emptyList(),
        "action_archive" to emptyList(),
        "action_unarchive" to emptyList(),
        "copy" to listOf("default")
    )

    // Keyword names for the positional arguments of model-level methods.
    val searchMethodArgs: Map<String, List<String>> = mapOf(
        "search_read" to listOf("domain", "fields", "offset", "limit", "order"),
        "search" to listOf("domain", "offset", "limit", "order"),
        "search_count" to listOf("domain", "limit"),
        "fields_get" to listOf("allfields", "attributes"),
        "create" to listOf("vals_list"),
        "name_search" to listOf("name", "domain", "operator", "limit"),
        "get_views" to listOf("views", "options"),
        "default_get" to listOf("fields_list"),
        "web_search_read" to listOf("domain", "specification", "offset", "limit", "order"),
        "check_access_rights" to listOf("operation", "raise_exception")
    )

    /**
     * For example, "read" with positional [[7], ["name"]] gives ids [7] and payload {fields:
     * ["name"]}. A method in neither table has no names, so any positional argument throws and
     * only kwargs can be passed. The third field is true only for create, which lets callJson2
     * unwrap a single created id.
     */
    fun buildArguments(methodName: String, positional: JSONArray, kwargs: JSONObject): ChatParseResult {
        val payload = JSONObject()
        val ids: JSONArray
        val names: List<String>
        val startIndex: Int
        val recordSpecific = recordMethodArgs[methodName]
        if (recordSpecific != null) {
            // A single numeric id is sent as a one-element list. When the first argument is neither
            // a JSON array nor a number, ids stays empty and that argument is still consumed.
            ids = positional.optJSONArray(0)
                ?: (positional.opt(0) as? Number)?.let { JSONArray().put(it) }
                ?: JSONArray()
            names = recordSpecific
            startIndex = 1
        } else {
            ids = JSONArray()
            names = searchMethodArgs[methodName] ?: emptyList()
            startIndex = 0
        }
        // Positional arguments beyond the table's names throw. For example, a fifth argument to
        // "search" has no name, since that table lists four.
        for (index in startIndex until positional.length()) {
            val name = names.getOrNull(index - startIndex) ?: throw ApiException("UNSUPPORTED_MODULE",
                "The method $methodName cannot be called through the JSON-2 API with these arguments.")
            var value = positional[index]
            // A single dict passed to create is wrapped into a one-element vals_list.
            if (methodName == "create" && name == "vals_list" && value is JSONObject) {
                value = JSONArray().put(value)
            }
            payload.put(name, value)
        }

        // Kwargs are applied after the positional arguments, so a keyword overrides a positional
        // argument with the same name.
        val keys = kwargs.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            payload.put(key, kwargs.get(key))
        }

        // A keyword "vals" for create is moved into a one-element vals_list. If vals_list is
        // already present, "vals" stays as sent.
        if (methodName == "create" && payload.has("vals") && !payload.has("vals_list")) {
            payload.put("vals_list", JSONArray().put(payload.remove("vals")))
        }
        return ChatParseResult(ids, payload, methodName == "create")
    }
}
