/*
 * Talks to the Google Tasks REST API over HttpURLConnection. It reads task lists and tasks page by
 * page, creates tasks, switches their completion and deletes them. Every network call goes through
 * request, which adds the bearer token from tokenProvider and tries once more with a new token
 * after a 401. request calls sendRequest, which builds the query string, sends the JSON body and
 * turns HTTP statuses and I/O exceptions into TasksException with an ErrorCode. toApiError maps
 * error answers other than 401 to those codes. The base address is checked once in the
 * constructor, before any call is made.
 */
package app.tasks2

import app.calls.CallLogSource
import com.google.android.gms.auth.GoogleAuthUtil
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * The base URL is fixed for each instance. tokenProvider supplies both the bearer token and the
 * context used to clear a rejected token.
 */
class GoogleTasksClient(
    baseUrl: String,
    private val tokenProvider: CallLogSource
) {

    private val baseUrl = baseUrl.trim().trimEnd('/')

    init {
        // A string that URL cannot parse, such as one without a scheme, becomes BAD_URL and is not
        // passed on as the parser's own exception.
        val parsed = try {
            URL(this.baseUrl)
        } catch (_: Exception) {
            throw TasksException(ErrorCode.BAD_URL, "The Google Tasks address is not valid.")
        }
        // Plain http passes only for hosts in LOCAL_HOSTS; any other scheme or host fails at
        // construction time.
        val ok = parsed.protocol == "https" || (parsed.protocol == "http" && parsed.host in LOCAL_HOSTS)
        if (!ok) {
            throw TasksException(ErrorCode.BAD_URL, "Google Tasks must use https://.")
        }
    }

    // --- get ---

    fun listTaskLists(): ArrayList<GTaskList> {
        val out = ArrayList<GTaskList>()
        // Pages are followed by nextPageToken. There are at most 10 requests of up to 100 lists
        // each, so at most 1000 lists come back and any beyond that are not fetched.
        var pageToken: String? = null
        var pages = 0
        do {
            val params = linkedMapOf("maxResults" to "100")
            if (pageToken != null) {
                params["pageToken"] = pageToken
            }
            // retryable = false only sets the flag on a resulting exception; a dropped connection
            // on this GET is still sent once more inside sendRequest.
            val page = request("GET", "/tasks/v1/users/@me/lists", params, null, retryable = false)
            val items = page.optJSONArray("items")
            // When the answer has no items array the loop runs zero times, so the !! below is
            // reached only when items exists.
            for (i in 0 until (items?.length() ?: 0)) {
                val item = items!!.getJSONObject(i)
                out.add(
                    GTaskList(
                        id = item.optString("id"),
                        title = item.optString("title")
                    )
                )
            }
            // optString gives an empty string for a missing key, and ifEmpty turns that into null,
            // which ends the loop.
            pageToken = page.optString("nextPageToken").ifEmpty { null }
            pages++
        } while (pageToken != null && pages < 10)
        return out
    }

    /**
     * Scans up to 10 pages, so up to 1000 tasks, passing updatedMin through unchanged. Returns the
     * first task whose notes contain marker as a substring, or null when no task matches or the
     * pages run out.
     */
    fun findTaskByMarker(listId: String, marker: String, updatedMin: String?): GTask? {
        var pageToken: String? = null
        var pages = 0
        do {
            val page = listTasksPage(listId, updatedMin, pageToken)
            // Stops at the first page with a match, so later pages are not requested; if several
            // tasks match, the earliest in API order wins.
            val match = page.items.firstOrNull { it.notes.contains(marker) }
            if (match != null) return match
            pageToken = page.nextPageToken
            pages++
        } while (pageToken != null && pages < 10)
        return null
    }

    /**
     * Fetches one page of up to 100 tasks, including completed and hidden tasks but not deleted
     * ones. updatedMin and pageToken are added only when given, and the returned nextPageToken is
     * null on the last page.
     */
    fun listTasksPage(listId: String, updatedMin: String?, pageToken: String?): TaskPage {
        val params = linkedMapOf(
            "maxResults" to "100",
            "showCompleted" to "true",
            "showHidden" to "true",
            "showDeleted" to "false"
        )
        if (updatedMin != null) {
            params["updatedMin"] = updatedMin
        }
        if (pageToken != null) {
            params["pageToken"] = pageToken
        }
        val page = request(
            "GET",
            "/tasks/v1/lists/" + GoogleTasksHelper.urlEncode(listId) + "/tasks",
            params,
            null,
            retryable = false
        )
        val items = page.optJSONArray("items")
        val out = ArrayList<GTask>(items?.length() ?: 0)
        for (i in 0 until (items?.length() ?: 0)) {
            out.add(GoogleTasksHelper.parseRemoteTask(items!!.getJSONObject(i)))
        }
        return TaskPage(out, page.optString("nextPageToken").ifEmpty { null })
    }

    // --- write ---

    fun createTask(listId: String, task: GoogleTaskBody): GTask {
        // Only title is always sent; notes and due are left out when null rather than sent as JSON
        // null.
        val body = JSONObject().put("title", task.title)
        if (task.notes != null) body.put("notes", task.notes)
        if (task.due != null) body.put("due", task.due)
        // retryable = true only flags failures for callers; sendRequest never sends a POST again
        // itself after a dropped connection.
        val created = request(
            "POST",
            "/tasks/v1/lists/" + GoogleTasksHelper.urlEncode(listId) + "/tasks",
            emptyMap(),
            body,
            retryable = true
        )
        return GoogleTasksHelper.parseRemoteTask(created)
    }

    /**
     * Marks [task] completed or open again. Sent whole (tasks.update, PUT): HttpURLConnection has no
     * PATCH, and a reopened task must lose its completion time.
     */
    /** [setCompleted] under the name the task row's tick action calls. */
    fun setTaskDone(listId: String, task: GTask, completed: Boolean): GTask = setCompleted(listId, task, completed)

    /**
     * Builds the body from the given GTask and changes only status; empty notes are left out
     * rather than sent as an empty string. The task id is URL-encoded as its own path segment.
     */
    fun setCompleted(listId: String, task: GTask, completed: Boolean): GTask {
        val body = JSONObject().put("id", task.id).put("title", task.title)
            .put("status", if (completed) "completed" else "needsAction")
        if (task.notes.isNotEmpty()) body.put("notes", task.notes)
        if (task.due != null) body.put("due", task.due)
        val updated = request(
            "PUT",
            "/tasks/v1/lists/" + GoogleTasksHelper.urlEncode(listId) + "/tasks/" + GoogleTasksHelper.urlEncode(task.id),
            emptyMap(),
            body,
            retryable = true
        )
        return GoogleTasksHelper.parseRemoteTask(updated)
    }

    /** Already-deleted counts as success. */
    fun deleteTask(listId: String, taskId: String) {
        try {
            // A 404 arrives from toApiError as NOT_FOUND and is swallowed; every other failure,
            // AUTH_REQUIRED included, propagates.
            request(
                "DELETE",
                "/tasks/v1/lists/" + GoogleTasksHelper.urlEncode(listId) + "/tasks/" + GoogleTasksHelper.urlEncode(taskId),
                emptyMap(),
                null,
                retryable = true
            )
        } catch (ex: TasksException) {
            if (ex.kind != ErrorCode.NOT_FOUND) throw ex
        }
    }

    /**
     * Holds the status so request can tell a 401 apart from success. For a 401, a 204 or an empty
     * answer, the body is an empty JSONObject.
     */
    private data class ApiResponse(val code: Int, val body: JSONObject)

    // On a 401 the token is cleared and the call is tried once more with a new one.
    private fun request(
        method: String,
        path: String,
        params: Map<String, String?>,
        body: JSONObject?,
        retryable: Boolean
    ): JSONObject {
        var bearer = tokenProvider.getAccessToken()
        /**
         * The loop runs at most twice. A first 401 passes the rejected bearer to GoogleAuthUtil.clearToken and fetches
         * a new token. A second 401 skips the fetch and ends in AUTH_REQUIRED below.
         */
        repeat(2) { attempt ->
            val resp = sendRequest(method, path, params, body, retryable, bearer, retriedAfterReset = false)
            // Any status other than 401 either returns here or has already been thrown as
            // TasksException inside sendRequest.
            if (resp.code != 401) return resp.body
            // Any failure inside clearToken is swallowed, so the second attempt still happens.
            runCatching { GoogleAuthUtil.clearToken(tokenProvider.context.applicationContext, bearer) }
            if (attempt == 1) return@repeat
            bearer = tokenProvider.getAccessToken()
        }
        throw TasksException(ErrorCode.AUTH_REQUIRED, "Google did not accept the sign-in. Connect Google Tasks again.", 401)
    }

    private fun sendRequest(
        method: String,
        path: String,
        params: Map<String, String?>,
        body: JSONObject?,
        retryable: Boolean,
        bearer: String,
        retriedAfterReset: Boolean
    ): ApiResponse {
        // Each key and value is form-encoded in UTF-8, and a null value becomes empty; e.g.
        // maxResults=100 and pageToken="a b" give "?maxResults=100&pageToken=a+b".
        val query = if (params.isEmpty()) "" else "?" +
            params.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v.orEmpty(), "UTF-8")
            }
        // Failures in openConnection become BAD_URL before the try below is entered, so disconnect
        // is not called for them.
        val conn = try {
            URL(baseUrl + path + query).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            throw TasksException(ErrorCode.BAD_URL, "The Google Tasks address is not valid.")
        }

        // Becomes true once the request is written and the answer is awaited.
        var requestSent = false
        return try {
            conn.requestMethod = method
            // A connect that takes longer than 15 s, or a read that waits longer than 30 s, ends
            // in SocketTimeoutException and becomes TIMEOUT below.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // Redirects are not followed, so a 3xx reaches the status check below and becomes
            // BAD_URL.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Authorization", "Bearer $bearer")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Connection", "close")

            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length streaming sends Content-Length up front instead of buffering the
                // body.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            } else if (method == "POST" || method == "PUT") {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(0)
                conn.outputStream.use { }
            }

            // Set only after the body is written. A failure while connecting or writing leaves
            // requestSent false, and the catches below then never mark the error retryable.
            requestSent = true
            val status = conn.responseCode
            // Error statuses are read from errorStream, which may be null; a null stream reads as
            // empty text.
            val stream = if (status < 400) conn.inputStream else conn.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() }
            }.orEmpty()

            // 401 is checked first so request can try again with a new token instead of throwing.
            // E.g. a 200 with empty text gives an empty JSONObject, a 200 with {"id":"x"} is
            // parsed, and a 200 with non-JSON text throws PARSE.
            when {
                status == 401 -> ApiResponse(401, JSONObject())
                status in 300..399 -> throw TasksException(
                    ErrorCode.BAD_URL,
                    "Google Tasks redirected the request (HTTP $status).",
                    status
                )
                status >= 400 -> throw toApiError(status, text, conn.getHeaderField("Retry-After"), retryable)
                status == 204 || text.isBlank() -> ApiResponse(status, JSONObject())
                else -> try {
                    ApiResponse(status, JSONObject(text))
                } catch (_: Exception) {
                    throw TasksException(ErrorCode.PARSE, "Google Tasks returned an unexpected answer.", status, retryable)
                }
            }
        } catch (ex: TasksException) {
            // A TasksException from the block above is rethrown unchanged, ahead of the broader
            // catches.
            throw ex
        } catch (ex: SocketTimeoutException) {
            // A timeout counts as retryable only when the caller allowed it and the request had
            // been fully sent.
            throw TasksException(ErrorCode.TIMEOUT, "Google Tasks did not answer in time.", retryable = retryable && requestSent)
        } catch (ex: UnknownHostException) {
            throw TasksException(ErrorCode.NETWORK, "Cannot reach Google. Check your internet connection.")
        } catch (ex: ConnectException) {
            throw TasksException(ErrorCode.NETWORK, "Cannot connect to Google. Check your internet connection.")
        } catch (ex: SSLException) {
            throw TasksException(ErrorCode.NETWORK, "Secure connection to Google failed.", retryable = retryable && requestSent)
        } catch (ex: IOException) {
            // A dropped connection is tried once more, except for POST.
            if (!retriedAfterReset && method != "POST") {
                // The resend reuses the same bearer and sets retriedAfterReset, so a second
                // IOException ends in NETWORK. The finally block still disconnects the first
                // connection after the recursive call returns.
                return sendRequest(method, path, params, body, retryable, bearer, retriedAfterReset = true)
            }
            throw TasksException(ErrorCode.NETWORK, "The connection dropped (${ex.javaClass.simpleName}).", retryable = retryable && requestSent)
        } finally {
            // Runs on every path, so each attempt closes its own connection, which also matches
            // the Connection: close header.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * Hosts for which the constructor accepts plain http. URL.host keeps the brackets around
         * an IPv6 literal, which is why the bracketed entry is needed.
         */
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]")

        /**
         * Google error reasons that turn a 403 into RATE_LIMITED instead of FORBIDDEN.
         */
        private val RATE_LIMIT_REASONS = setOf(
            "rateLimitExceeded",
            "userRateLimitExceeded",
            "quotaExceeded",
            "dailyLimitExceeded"
        )

        /**
         * Reads error.message (cut to 200 characters), error.errors[0].reason and error.status. A
         * body that is not JSON leaves all three empty, so only the HTTP code decides. Retry-After
         * is read as whole seconds clamped to 0..3600, and is 0 when absent or not a number; e.g.
         * "120" gives 120, "99999" gives 3600 and a date gives 0.
         */
        fun toApiError(code: Int, body: String, retryAfter: String?, retryable: Boolean): TasksException {
            val err = runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()
            val raw = err?.optString("message").orEmpty().take(200)
            val reason = err?.optJSONArray("errors")?.optJSONObject(0)?.optString("reason").orEmpty()
            val status = err?.optString("status").orEmpty()
            val retry = retryAfter?.trim()?.toIntOrNull()?.coerceIn(0, 3600) ?: 0
            // The 403 branches are tried in order. E.g. reason userRateLimitExceeded gives
            // RATE_LIMITED, and status PERMISSION_DENIED with a message mentioning scope gives
            // AUTH_REQUIRED.
            return when {
                // A 403 may mean a disabled API, a rate limit, a missing scope or a plain refusal.
                code == 403 && (reason == "accessNotConfigured" || status == "SERVICE_DISABLED" ||
                    raw.contains("has not been used", true) ||
                    raw.contains("is disabled", true)) ->
                    TasksException(
                        ErrorCode.API_DISABLED,
                        "The Google Tasks API is not turned on in your Google Cloud project.",
                        code
                    )
                code == 403 && reason in RATE_LIMIT_REASONS ->
                    TasksException(
                        ErrorCode.RATE_LIMITED,
                        "Google is limiting requests. Try again in a minute.",
                        code,
                        retryAfterSeconds = retry
                    )
                code == 403 && (reason == "insufficientPermissions" ||
                    (status == "PERMISSION_DENIED" && raw.contains("scope", true))) ->
                    TasksException(
                        ErrorCode.AUTH_REQUIRED,
                        "Google Tasks permission is missing. Connect Google Tasks again.",
                        code
                    )
                code == 403 ->
                    TasksException(
                        ErrorCode.FORBIDDEN,
                        "Google refused the request" + if (raw.isNotEmpty()) ": $raw" else ".",
                        code
                    )
                // deleteTask relies on this NOT_FOUND code to treat a missing task as done.
                code == 404 ->
                    TasksException(ErrorCode.NOT_FOUND, "That Google Tasks list or task was not found.", code)
                code == 429 ->
                    TasksException(
                        ErrorCode.RATE_LIMITED,
                        "Google is limiting requests. Try again in a minute.",
                        code,
                        retryAfterSeconds = retry
                    )
                // Remaining 4xx codes, such as 400 or 409, become BAD_REQUEST with the server
                // message appended. Only the final branch, reached by 5xx and any other code,
                // passes retryable on.
                code in 400..499 ->
                    TasksException(
                        ErrorCode.BAD_REQUEST,
                        "Google did not accept the task" + if (raw.isNotEmpty()) ": $raw" else ".",
                        code
                    )
                else ->
                    TasksException(
                        ErrorCode.SERVER,
                        "Google Tasks has a problem right now (HTTP $code). Try again in a minute.",
                        code,
                        retryable
                    )
            }
        }
    }
}
