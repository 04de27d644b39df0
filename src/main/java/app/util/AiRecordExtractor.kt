/*
 * Sends a screenshot and the screen's text to a remote language model and merges its JSON reply
 * into an on-device Extraction. extractRecord builds the request content, which is an optional
 * downscaled JPEG plus a text block. It posts that with a fixed system prompt listing the expected
 * keys, takes the first text block of the reply and passes the parsed object to applyAiFields.
 * applyAiFields overrides a base value only where the reply gives a non-empty one, and
 * optTrimmedString treats a missing key, JSON null and the literal "null" the same way.
 */
package app.util

import android.graphics.Bitmap
import android.util.Base64
import app.address.Extraction
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Claude/Anthropic extraction. The screenshot and screen text are sent to api.anthropic.com with the
 * given key, and the structured reply is merged into the on-device extraction.
 */
object AiRecordExtractor {

    /**
     * Calls Claude with the screenshot and screen text and merges the structured reply into [base].
     * Throws on HTTP/parse failure.
     */
    internal fun extractRecord(apiKey: String, model: String, bitmap: Bitmap?, screenText: String, base: Extraction): Extraction {
        val content = JSONArray()
        if (bitmap != null) {
            val scaled = run {
                // Scale factor that caps the longer side at 1568 px. For example, 3000x2000 gives
                // 1568/3000 ≈ 0.523 and a 1568x1045 bitmap, while an image at or under 1568 keeps
                // factor 1 and the original bitmap.
                val maxDim = maxOf(bitmap.width, bitmap.height).let { if (it > 1568) 1568f / it else 1f }
                if (maxDim >= 1f) bitmap else Bitmap.createScaledBitmap(bitmap, (bitmap.width * maxDim).toInt(), (bitmap.height * maxDim).toInt(), true)
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            content.put(
                JSONObject()
                    .put("type", "image")
                    .put("source", JSONObject().put("type", "base64").put("media_type", "image/jpeg").put("data", b64))
            )
        }
        // Today's date lets the model resolve words like "tomorrow". The app label falls back to
        // the package name, and only the first 8000 characters of screen text are sent.
        content.put(JSONObject().put("type", "text").put("text", "Today is ${LocalDate.now()}. App on screen: ${base.appLabel.ifEmpty { base.packageName }}.\nText read from the screen:\n${screenText.take(8000)}"))

        val system = """You extract CRM data from a phone screenshot (and the text read from that screen). The content may be English, Hindi, Gujarati or a mix.
Return ONLY one JSON object, no prose, with these keys (use null when the screen does not show the value; NEVER invent anything):
{"type": "lead|applicant|ticket|task|activity|meeting|contact|calendar",
 "title": short record title (what the person wants), "contact_name": ..., "company": ..., "email": ..., "phone": digits with country code if shown,
 "website": ..., "job_title": ..., "summary": 1-3 sentence neutral summary of the conversation/content for the notes field,
 "urgent": true|false, "date": "YYYY-MM-DD" (a deadline/meeting/follow-up date mentioned; resolve words like tomorrow using today's date), "time": "HH:mm"}
Choose type: lead = sales enquiry/quote; applicant = CV/job application; ticket = complaint/support problem; task = work to do; activity = reminder/follow-up call; meeting = appointment/meeting; contact = just a person's details; calendar = a note/event for the calendar."""

        val body = JSONObject()
            .put("model", model)
            .put("max_tokens", 1024)
            .put("system", system)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))

        // The connection is disconnected in the finally block whether the call returns or throws.
        val conn = URL(AiSettings.baseUrl + "/v1/messages").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("content-type", "application/json")
                setRequestProperty("x-api-key", apiKey)
                setRequestProperty("anthropic-version", "2023-06-01")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // For status 400 and above the body comes from the error stream, and a null stream
            // gives an empty string.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Throws IllegalStateException with the server's error.message if the body parses,
            // otherwise with a generic message carrying the status code.
            if (code >= 400) error(runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrElse { "AI request failed (HTTP $code)" })
            val reply = JSONObject(text).getJSONArray("content").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }.firstOrNull { it.optString("type") == "text" }?.optString("text").orEmpty()
            // Keeps the span from the first '{' to the last '}' so prose around the object is
            // dropped before parsing.
            val json = reply.substring(reply.indexOfFirst { it == '{' }, reply.indexOfLast { it == '}' } + 1)
            return applyAiFields(base, JSONObject(json))
        } finally {
            conn.disconnect()
        }
    }

    /** Overrides base fields with non-empty AI values; unions the contact data and stores the summary as text. */
    internal fun applyAiFields(base: Extraction, j: JSONObject): Extraction {
        val t = optTrimmedString("type", j).lowercase()
        // The AI's type is moved to the front without duplicates; for example, base [task, lead]
        // with type "lead" gives [lead, task].
        val suggested = if (t.isNotEmpty()) listOf(t) + base.suggested.filter { it != t } else base.suggested
        val phone = optTrimmedString("phone", j)
        val email = optTrimmedString("email", j)
        // Unparseable or empty date and time fall back to the base values, and urgent is taken
        // only when present and non-null. text is always the AI summary, so it is empty when the
        // reply has none.
        return base.copy(
            title = optTrimmedString("title", j).ifEmpty { base.title },
            name = optTrimmedString("contact_name", j).ifEmpty { base.name },
            company = optTrimmedString("company", j).ifEmpty { base.company },
            jobTitle = optTrimmedString("job_title", j).ifEmpty { base.jobTitle },
            website = optTrimmedString("website", j).ifEmpty { base.website },
            emails = if (email.isNotEmpty()) (listOf(email.lowercase()) + base.emails).distinct() else base.emails,
            phones = if (phone.isNotEmpty()) (listOf(phone) + base.phones).distinct() else base.phones,
            date = runCatching { LocalDate.parse(optTrimmedString("date", j)) }.getOrNull() ?: base.date,
            time = runCatching { LocalTime.parse(optTrimmedString("time", j)) }.getOrNull() ?: base.time,
            urgent = if (j.has("urgent") && !j.isNull("urgent")) j.optBoolean("urgent") else base.urgent,
            suggested = suggested,
            suggestedReason = if (t.isNotEmpty()) "AI read it as $t" else base.suggestedReason,
            text = optTrimmedString("summary", j)
        )
    }

    /**
     * isNull is true for a missing key as well as JSON null, and optString turns numbers and
     * booleans into text.
     */
    fun optTrimmedString(key: String, json: JSONObject): String = if (json.isNull(key)) "" else json.optString(key, "").trim().takeIf { it != "null" }.orEmpty()
}
