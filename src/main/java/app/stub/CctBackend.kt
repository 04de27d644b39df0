/*
 * Acts as several unrelated helpers chosen by kind, with target holding the object each role
 * needs: a ContentInfo.Builder for clip data (kind 3), a ConnectionStore for calendar links (kind
 * 5), or the objects that send, accept and get cast it to. Every method casts target to the type
 * it needs, so calling one that does not match the constructor used throws ClassCastException.
 * send posts a gzipped JSON body and turns network, encoding and redirect outcomes into an e0_2
 * result. The calendar updates load every record, filter them in memory and rewrite the whole JSON
 * file while holding the instance lock.
 */
package app.stub

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import androidx.core.view.ContentInfoCompat
import app.calendar.PhoneEventRecord
import outbox.HistoryStore
import app.ui.ConnectionStore
import app.activity.TransportLog
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.internal.auth.e0_2
import com.synoria.capture.assist.TextHelpers
import json.encode.EncoderRegistry
import json.encode.JsonValueWriter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray

/**
 * Shared implementation whose behaviour is selected by [kind]; [target] holds the object it works on.
 */
class CctBackend(@JvmField val kind: Int, @JvmField val target: Any?) : m1.j_2, x0.b_2, x.c_2 {

    /**
     * Keeps value as target under the given kind; owner is not stored.
     */
    constructor(owner: l1.f_2?, value: o1.a_2?, kind: Int) : this(kind, value)

    /**
     * Wraps the clip in a platform builder under kind 3; build, c, e and setExtras then work on
     * that builder.
     */
    constructor(data: ClipData, i2: Int) : this(3, ContentInfo.Builder(data, i2))

    /**
     * Persists calendar event links as JSON in "calendar_links.json" inside the given directory.
     * All read and write operations are synchronized.
     */
    constructor(calendarLinksFile: File) : this(
        5,
        ConnectionStore(File(calendarLinksFile, "calendar_links.json"), HistoryStore.PLAIN_MODE)
    )

    /**
     * Sends a single POST and never follows redirects itself. It returns early on failure, on a
     * redirect or on any status other than 200, and reads the response body only on 200.
     */
    @Throws(IOException::class)
    fun send(request: a1.d): e0_2 {
        val backend = target as t0.b_2
        val url = request.c as URL
        TransportLog.logDebug("CctTransportBackend", "Making request to: %s", url)

        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 s, while the read timeout comes from the backend
        // object.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.g)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed automatically, so 301, 302 and 307 reach the Location
        // handling below.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val requestApiKey = request.e as String?
        if (requestApiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", requestApiKey)
        }

        try {
            // The body is gzip-compressed as it streams out. The use blocks close the gzip stream
            // before the connection stream, which writes the gzip trailer before the request
            // completes.
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val dataEncoder = backend.a
                    val transportContext = request.d_2 as u0.i_2
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    val encoderConfig = dataEncoder.c as EncoderRegistry
                    val jsonWriter = JsonValueWriter(
                        bufferedWriter, encoderConfig.objectEncoders,
                        encoderConfig.valueEncoders,
                        encoderConfig.fallbackEncoder,
                        encoderConfig.ignoreNullValues
                    )
                    jsonWriter.wrappedValue(transportContext)
                    jsonWriter.writer.flush()
                    jsonWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return e0_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return e0_2(500, null, 0L)
        } catch (e: m2.MissingEncoderException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return e0_2(400, null, 0L)
        } catch (e: IOException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return e0_2(400, null, 0L)
        }

        // getResponseCode sends the request and waits for the status line, so it can still throw
        // IOException out of send.
        val responseCode = httpURLConnection.getResponseCode()
        val SIMPLE_NAME = "TransportRuntime." + "CctTransportBackend"
        Log.i(SIMPLE_NAME, TextHelpers.selectionKeyFor(responseCode, "Status Code: "))
        Log.i(SIMPLE_NAME, "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"))
        Log.i(SIMPLE_NAME, "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"))

        // For 302, 301 and 307 the Location header is returned as a URL. A missing header gives
        // URL(null), which throws MalformedURLException.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
            responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == 307) {
            val headerField = httpURLConnection.getHeaderField("Location")
            return e0_2(responseCode, URL(headerField), 0L)
        }

        if (responseCode != 200) {
            return e0_2(responseCode, null, 0L)
        }

        val inputStream = httpURLConnection.getInputStream()
        return inputStream.use {
            // The body is decompressed only when the server says it is gzip; otherwise the raw
            // stream is read.
            val gzipInputStream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding"))
                GZIPInputStream(inputStream) else inputStream
            gzipInputStream.use {
                val asLong = u0.m_2.a(BufferedReader(InputStreamReader(gzipInputStream))).a
                e0_2(responseCode, null, asLong)
            }
        }
    }

    /**
     * Fills a Binder parcel and hands it to the service object from client.o(). The interface
     * token has to be written first, followed by the callback binder and then the request, because
     * the receiving side reads them in that order.
     */
    override fun accept(obj: Any?, obj1: Any?) {
        val type = kind
        val value = target
        when (type) {
            0 -> {
                val client = obj as s1.i_2
                val taskSource = obj1 as h2.j_2
                val callback = s1.g_2(taskSource, 0)
                val service = client.o() as s1.e_2
                val request = value as s1.a_2
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.e)
                z1.a_2.a
                parcel.writeStrongBinder(callback)
                z1.a_2.c(parcel, request)
                service.a(parcel, 1)
            }
            else -> {
                val client = obj as y1.f_2
                val taskSource = obj1 as h2.j_2
                val callback = j1.l_2(taskSource)
                val service = client.o() as y1.g_2
                val authorizationRequest = value as AuthorizationRequest
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.e)
                y1.c_2.a
                parcel.writeStrongBinder(callback)
                // This writes 1 before the request's fields, which is the usual parcel marker that
                // a non-null parcelable follows.
                parcel.writeInt(1)
                authorizationRequest.writeToParcel(parcel, 0)
                service.c(parcel, 1)
            }
        }
    }

    /**
     * Builds the platform ContentInfo from everything set so far and wraps it for the compat API.
     */
    override fun build(): ContentInfoCompat {
        return ContentInfoCompat.toContentInfoCompat((target as ContentInfo.Builder).build())
    }

    override fun c(uri: Uri?) {
        (target as ContentInfo.Builder).setLinkUri(uri)
    }

    override fun e(i2: Int) {
        (target as ContentInfo.Builder).setFlags(i2)
    }

    /**
     * Each call constructs a new v0.i_2 from the context held by target, with two fresh
     * RuntimeClock instances.
     */
    override fun get(): Any {
        val context = (target as b.a_2).b as Context
        val firstProvider = app.runtime.RuntimeClock(9)
        val secondProvider = app.runtime.RuntimeClock(8)
        return v0.i_2(context, firstProvider, secondProvider, 3)
    }

    override fun setExtras(bundle: Bundle?) {
        (target as ContentInfo.Builder).setExtras(bundle)
    }

    /**
     * Finds a PhoneEventRecord by its Odoo event ID.
     * Returns the last matching record, or null if not found.
     */
    @Synchronized
    fun findById(odooEventId: Int): PhoneEventRecord? {
        // The loop scans every record without stopping at the first match, so the last one wins.
        // Since removeEvent appends at the end, this is the most recently stored record for that
        // ID.
        val events = loadEvents()
        var lastFound: PhoneEventRecord? = null
        for (event in events) {
            if (event.odooEventId == odooEventId) {
                lastFound = event
            }
        }
        return lastFound
    }

    @Synchronized
    fun loadEvents(): ArrayList<PhoneEventRecord> {
        // Each call re-reads the backing file, so results reflect the latest write, including
        // writes by other instances.
        val jSONArray: JSONArray = (target as ConnectionStore).readJsonArray()

        val arrayList = ArrayList<PhoneEventRecord>()
        for (index in 0 until jSONArray.length()) {
            // Entries that cannot be parsed are skipped.
            val phoneEventRecord = runCatching {
                val jsonObject = jSONArray.getJSONObject(index)
                // Missing keys fall back to optInt and optLong defaults of 0, so a partial entry
                // still yields a record. Only entries that are not JSON objects throw and are
                // dropped.
                PhoneEventRecord(
                    jsonObject.optInt("o"),
                    jsonObject.optLong("p"),
                    jsonObject.optLong("c"),
                    jsonObject.optString("op"),
                    jsonObject.optString("t"),
                    jsonObject.optLong("s"),
                    jsonObject.optLong("a")
                )
            }.getOrNull()
            if (phoneEventRecord != null) {
                arrayList.add(phoneEventRecord)
            }
        }
        return arrayList
    }

    /**
     * Replaces any record with the same Odoo event ID by the given one and caps the stored list at 60 entries.
     */
    @Synchronized
    fun removeEvent(phoneEventRecord: PhoneEventRecord) {
        val loadEvents = loadEvents()
        val arrayList = ArrayList<PhoneEventRecord>()
        for (phoneEventRecord2 in loadEvents) {
            if (phoneEventRecord2.odooEventId != phoneEventRecord.odooEventId) {
                arrayList.add(phoneEventRecord2)
            }
        }

        // Example: with 60 stored records and a new ID, the list grows to 61 and takeLast drops
        // the oldest. If the ID was already present, 59 + 1 = 60 stays unchanged.
        saveEvents((arrayList + phoneEventRecord).takeLast(60))
    }

    @Synchronized
    fun removeEventById(odooEventId: Int) {
        val events = loadEvents()
        val filtered = ArrayList<PhoneEventRecord>()

        for (event in events) {
            if (event.odooEventId != odooEventId) {
                filtered.add(event)
            }
        }

        // An ID that does not match any record still rewrites the file with the unchanged list.
        saveEvents(filtered)
    }

    @Synchronized
    fun saveEvents(events: List<*>) {
        val store = target as ConnectionStore
        val jsonArray = JSONArray()
        for (event in events) {
            jsonArray.put((event as PhoneEventRecord).toJson())
        }
        store.writeFileText(jsonArray.toString())
    }

    /** The calendar-removal names for [findById] and [removeEventById]. */
    fun findRecord(odooEventId: Int): PhoneEventRecord? = findById(odooEventId)
    /**
     * Like findRecord, this only delegates and adds no behaviour of its own.
     */
    fun delete(odooEventId: Int) = removeEventById(odooEventId)
}

/** The request's scopes and account written as its parcel body (the stand-in has no writeToParcel). */
private fun AuthorizationRequest.writeToParcel(parcel: Parcel, flags: Int) {
    // The scopes are written before the account; any reader has to consume the parcel in that same
    // order.
    parcel.writeTypedList(requestedScopes)
    parcel.writeParcelable(account, flags)
}
