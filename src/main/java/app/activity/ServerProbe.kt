/*
 * Probes a server for its version by posting JSON-RPC bodies to two endpoints in order through
 * postJson. Each attempt keeps the latest Date header seen and a note on why it failed; the first
 * answer with a result object ends the probe with success. Unknown host, refused connection,
 * timeout and TLS failures return at once, while HTTP errors, redirects, bad JSON and other I/O
 * errors move on to the next endpoint.
 */
package app.activity

import app.domain.ModelCalls
import app.domain.ProbeResult
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLException

// Returns the status code, the response body (capped at 200 000 chars) and the server's Date header in epoch millis.
fun postJson(urlString: String, body: String): Triple<Int, String, Long?> {
    // A malformed URL throws MalformedURLException, an IOException, which the probe records as IO.
    val connection = URL(urlString).openConnection() as HttpURLConnection

    return try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        // Redirects are not followed, so 3xx codes reach the caller unchanged.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "SynoRiaCapture/0.2 (Android)")
        connection.outputStream.use { output -> output.write(body.toByteArray(Charsets.UTF_8)) }

        val code = connection.responseCode
        // The error stream may be null, and the body is then an empty string.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(200_000) }.orEmpty()
        val dateHeader = connection.getHeaderField("Date")
        val serverDate = dateHeader
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                try {
                    // Parses the standard HTTP date form in GMT; any parse failure yields null
                    // rather than an error.
                    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("GMT")
                    }.parse(value)?.time
                } catch (_: Exception) {
                    null
                }
            }

        Triple(code, responseBody, serverDate)
    } finally {
        connection.disconnect()
    }
}

// Tries each known version endpoint in turn; network-level failures end the probe at once.
fun probeServerVersion(base: String): ProbeResult {
    // Trailing slashes are removed so the paths join without a double slash.
    val baseUrl = base.trim().trimEnd('/')
    var note = ""
    var serverDateUtcMs: Long? = null

    val attempts = listOf(
        Triple("/web/webclient/version_info", "{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{}}", "version_info"),
        Triple("/jsonrpc", "{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{\"service\":\"common\",\"method\":\"version\",\"args\":[]}}", "jsonrpc"),
    )

    // If the first endpoint answers 404 and the second times out, the result is TIMEOUT rather
    // than HTTP404.
    for ((path, body, mode) in attempts) {
        try {
            val data = postJson("$baseUrl$path", body)
            // A Date from any attempt, even a failed one, is kept for the final result.
            data.third?.let { serverDateUtcMs = it }

            if (data.first in 300..399) {
                note = "HTTP${data.first}"
                continue
            }
            if (data.first >= 400) {
                note = "HTTP${data.first}"
                continue
            }

            // Only 2xx bodies get here; a non-JSON body throws JSONException, recorded as
            // NOT_ODOO, and the next endpoint is tried.
            val root = JSONObject(data.second)
            val result = root.optJSONObject("result")
            if (result == null) {
                note = "NO_RESULT"
                continue
            }
            val serverVersion = result.optString("server_version")
            val version = ModelCalls.parseVersion(serverVersion, result.optJSONArray("server_version_info"))
            return ProbeResult(true, version, serverVersion, serverDateUtcMs, "", mode)
        } catch (_: UnknownHostException) {
            return ProbeResult(false, null, "", serverDateUtcMs, "NETWORK", "none")
        } catch (_: ConnectException) {
            return ProbeResult(false, null, "", serverDateUtcMs, "NETWORK", "none")
        } catch (_: SocketTimeoutException) {
            return ProbeResult(false, null, "", serverDateUtcMs, "TIMEOUT", "none")
        } catch (_: SSLException) {
            return ProbeResult(false, null, "", serverDateUtcMs, "TLS", "none")
        } catch (_: JSONException) {
            note = "NOT_ODOO"
        } catch (_: IOException) {
            // The earlier catches are IOException subclasses, so placing them ahead of this
            // general case decides which error code is reported.
            note = "IO"
        }
    }

    // reachable means the server answered with a Date, even though no version was read.
    return ProbeResult(
        reachable = serverDateUtcMs != null,
        version = null,
        versionText = "",
        serverTimeMs = serverDateUtcMs,
        errorCode = note.ifBlank { "UNKNOWN" },
        via = "none",
    )
}
