package app.stub

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import app.activity.p6
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.internal.auth.e0_2
import com.synoria.capture.assist.TextHelpers
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * CctBackend's kinds that nothing builds (the CCT request send, the two GMS service calls of
 * accept, the ContentInfo builder of kind 3), moved here verbatim from the merged class; the
 * calendar links store (kind 5) and the backend factory (kind 2) are CctBackend's.
 */
class CctBackend2(@JvmField val kind: Int, @JvmField val target: Any?) : m1.j_2, x.c_2 {

    constructor(owner: l1.f_2?, value: o1.a_2?, kind: Int) : this(kind, value)

    /**
     * This kind wraps a ContentInfo.Builder; build, c, e and setExtras cast target to it and only
     * work for this kind.
     */
    constructor(data: ClipData, i2: Int) : this(3, ContentInfo.Builder(data, i2))

    @Throws(IOException::class)
    fun send(request: a1.d): e0_2 {
        val backend = target as t0.b_2
        val url = request.c as URL
        p6.a("CctTransportBackend", "Making request to: %s", url)

        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the
        // backend's setting.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.g)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed, so a 301, 302 or 307 reaches the check below and is returned
        // with its Location for the caller to act on.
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
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val dataEncoder = backend.a
                    val transportContext = request.d_2 as u0.i_2
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    val encoderConfig = dataEncoder.c as o2.d
                    val jsonWriter = o2.e_2(
                        bufferedWriter, encoderConfig.b,
                        encoderConfig.c,
                        encoderConfig.d,
                        encoderConfig.e
                    )
                    jsonWriter.e(transportContext)
                    jsonWriter.g()
                    // The BufferedWriter is never closed itself, so text still in its buffer when
                    // the gzip stream closes would be lost; the flush has to happen inside this
                    // block.
                    jsonWriter.b.flush()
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

        // This call is outside the try, so an IOException raised here propagates to the caller
        // instead of becoming a status code.
        val responseCode = httpURLConnection.getResponseCode()
        val SIMPLE_NAME = "TransportRuntime." + "CctTransportBackend"
        Log.i(SIMPLE_NAME, TextHelpers.selectionKeyFor(responseCode, "Status Code: "))
        Log.i(SIMPLE_NAME, "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"))
        Log.i(SIMPLE_NAME, "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"))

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
            // Gzip is requested, but the body is only decompressed when the response actually
            // declares it.
            val gzipInputStream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding"))
                GZIPInputStream(inputStream) else inputStream
            gzipInputStream.use {
                val asLong = u0.m_2.a(BufferedReader(InputStreamReader(gzipInputStream))).a
                e0_2(responseCode, null, asLong)
            }
        }
    }

    override fun accept(obj: Any?, obj1: Any?) {
        val type = kind
        val value = target
        // Only kind 0 takes the first branch; every other kind is handled as an authorization
        // request.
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
                // The 1 marks a non-null parcelable ahead of its body, as AIDL parcels expect.
                parcel.writeInt(1)
                authorizationRequest.writeToParcel(parcel, 0)
                service.c(parcel, 1)
            }
        }
    }

    override fun build(): x.f_2 {
        return x.f_2(m0.c_2((target as ContentInfo.Builder).build()))
    }

    override fun c(uri: Uri?) {
        (target as ContentInfo.Builder).setLinkUri(uri)
    }

    override fun e(i2: Int) {
        (target as ContentInfo.Builder).setFlags(i2)
    }

    override fun setExtras(bundle: Bundle?) {
        (target as ContentInfo.Builder).setExtras(bundle)
    }

}
